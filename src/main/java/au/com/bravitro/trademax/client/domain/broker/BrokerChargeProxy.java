/*
 * Charge code with its descr value, both as bindable strings.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.StringProperty;

public interface BrokerChargeProxy extends BaseEntityProxy {
    StringProperty chargeCodeProperty();
    StringProperty chargeDescrProperty();
}
