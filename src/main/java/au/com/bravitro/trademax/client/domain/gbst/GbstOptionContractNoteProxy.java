/*
 * Describes an option contract note as observable JavaFX properties that a view can bind to or
 * listen on. Money, price and unit values are BigDecimal so decimal amounts stay exact, dates are
 * java.util.Date, and the trade side is a SideTypeProxy object rather than a string.
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface GbstOptionContractNoteProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> brokerageProperty();
    ObjectProperty<BigDecimal> considerationProperty();
    ObjectProperty<Date> createdDateProperty();
    StringProperty exchangeCodeProperty();
    StringProperty exerciseStyleProperty();
    /**
     * Date is mutable, so changing a returned Date in place does not notify listeners; only
     * setting a new value does.
     */
    ObjectProperty<Date> expiryDateProperty();
    ObjectProperty<BigDecimal> feesProperty();
    ObjectProperty<BigDecimal> multiplierProperty();
    ObjectProperty<BigDecimal> nettProperty();
    StringProperty optionTypeProperty();
    ObjectProperty<BigDecimal> priceProperty();
    StringProperty securityCodeProperty();
    StringProperty securityDescriptionProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
    ObjectProperty<BigDecimal> strikePriceProperty();
    ObjectProperty<BigDecimal> taxProperty();
    StringProperty underlyingSecurityCodeProperty();
    ObjectProperty<BigDecimal> unitsProperty();
}
