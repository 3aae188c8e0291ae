/*
 * Describes one equity order as JavaFX properties. Security, exchange, type and status are text,
 * the side is a SideTypeProxy, quantity, filled, price and consideration are BigDecimal, and it
 * also holds the order date, who gave and took the order, and the ids and references.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface GbstEquityOrderProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> considerationProperty();
    StringProperty exchangeCodeProperty();
    /**
     * Filled sits beside quantity; no property holds the unfilled remainder, so it has to be
     * computed.
     */
    ObjectProperty<BigDecimal> filledProperty();
    StringProperty givenByProperty();
    ObjectProperty<Date> orderDateProperty();
    StringProperty orderIdProperty();
    StringProperty orderTypeProperty();
    ObjectProperty<BigDecimal> priceProperty();
    ObjectProperty<BigDecimal> quantityProperty();
    StringProperty referenceProperty();
    StringProperty securityCodeProperty();
    StringProperty securityDescriptionProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
    StringProperty srnProperty();
    StringProperty statusProperty();
    StringProperty takenByProperty();
}
