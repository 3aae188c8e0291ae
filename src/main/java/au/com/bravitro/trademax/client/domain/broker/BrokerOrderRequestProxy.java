/*
 * Search filter for orders: account number, buy and sell type, exchange, security, a date range,
 * and an order status held as a BrokerCodeProxy.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.BuySellTypeProxy;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerOrderRequestProxy extends BaseEntityProxy {
    StringProperty accountNumberProperty();
    ObjectProperty<BuySellTypeProxy> buySellTypeProperty();
    ObjectProperty<BrokerExchangeProxy> exchangeProperty();
    ObjectProperty<Date> fromDateProperty();
    /**
     * Unlike BrokerCnoteRequestProxy, the status here is a generic code and description pair
     * rather than a types-package value.
     */
    ObjectProperty<BrokerCodeProxy> orderStatusTypeProperty();
    StringProperty securityProperty();
    ObjectProperty<Date> toDateProperty();
}
