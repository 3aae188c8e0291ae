/*
 * Holds the registration address for an order's settlement as six free-text address lines and a
 * post code. Each is a StringProperty that a form can bind to.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface OrderSettlementDetailsProxy extends BaseEntityProxy {
    StringProperty registrationAddress1Property();
    StringProperty registrationAddress2Property();
    StringProperty registrationAddress3Property();
    StringProperty registrationAddress4Property();
    StringProperty registrationAddress5Property();
    StringProperty registrationAddress6Property();
    StringProperty registrationPostCodeProperty();
}
