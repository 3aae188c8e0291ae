/*
 * One order from a scan across accounts. It carries the account id and name beside the order's
 * time, codes, side, status, reference, price and quantity.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface SummitScanOrderProxy extends BaseEntityProxy {
    AccountIdProxy getAccountId();
    StringProperty accountNameProperty();
    StringProperty exchangeCodeProperty();
    ObjectProperty<Integer> idProperty();
    ObjectProperty<Date> orderTimeProperty();
    /**
     * Price and quantity also come as plain BigDecimal getters for reads without binding.
     */
    BigDecimal getPrice();
    ObjectProperty<BigDecimal> priceProperty();
    BigDecimal getQuantity();
    ObjectProperty<BigDecimal> quantityProperty();
    StringProperty referenceProperty();
    StringProperty securityCodeProperty();
    StringProperty sideProperty();
    StringProperty statusProperty();
}
