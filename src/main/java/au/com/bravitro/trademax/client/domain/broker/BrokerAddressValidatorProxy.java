/*
 * Six plain address lines as bindable strings; unlike BrokerAddressProxy, it has no postcode,
 * account name or reg-prefixed lines.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface BrokerAddressValidatorProxy extends BaseEntityProxy {
    StringProperty addressLine1Property();
    StringProperty addressLine2Property();
    StringProperty addressLine3Property();
    StringProperty addressLine4Property();
    StringProperty addressLine5Property();
    StringProperty addressLine6Property();
}
