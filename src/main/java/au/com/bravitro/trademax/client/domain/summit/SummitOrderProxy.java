/*
 * An order row held chiefly in bindable properties: time, price, discretion, quantity, matched and
 * allocated quantities, codes, side, status, reference, and given-by and taken-by strings.
 */
package au.com.bravitro.trademax.client.domain.summit;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface SummitOrderProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> discretionProperty();
    StringProperty exchangeCodeProperty();
    StringProperty givenByProperty();
    ObjectProperty<Integer> idProperty();
    ObjectProperty<Date> orderTimeProperty();
    /**
     * Price and quantity also have plain getters for reads without binding, such as computing a
     * value.
     */
    BigDecimal getPrice();
    ObjectProperty<BigDecimal> priceProperty();
    ObjectProperty<BigDecimal> qtyAllocatedProperty();
    ObjectProperty<BigDecimal> qtyMatchedProperty();
    BigDecimal getQuantity();
    ObjectProperty<BigDecimal> quantityProperty();
    StringProperty referenceProperty();
    StringProperty securityCodeProperty();
    StringProperty sideProperty();
    StringProperty statusProperty();
    StringProperty takenByProperty();
}
