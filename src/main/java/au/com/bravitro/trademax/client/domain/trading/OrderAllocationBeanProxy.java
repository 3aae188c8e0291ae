/*
 * One allocation of an order to an account, with placer, units, price, advice and per-leg
 * brokerage. The account is offered both as a plain getter and as a property.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrderAllocationBeanProxy extends BaseEntityProxy {
    ObjectProperty<Integer> idProperty();
    AccountProxy getAccount();
    ObjectProperty<AccountProxy> accountProperty();
    StringProperty placerProperty();
    ObjectProperty<BigDecimal> unitsProperty();
    ObjectProperty<BigDecimal> priceProperty();
    ObjectProperty<AdviceBeanProxy> adviceProperty();
    /**
     * The per-leg brokerage is a ListProperty, so rows can be added or removed while views stay
     * bound.
     */
    ListProperty<OrderLegBrokerageBeanProxy> legBrokerageProperty();
}
