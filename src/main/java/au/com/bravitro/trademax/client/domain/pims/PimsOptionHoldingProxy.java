/*
 * Declares an option holding's fields as properties. Under EntityProxy each ObjectProperty is
 * created empty on first call and takes values fitted to its type argument. A Double for
 * intradayAvailableUnits becomes a BigDecimal from its decimal text, and a Long lots value is
 * narrowed to an Integer.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsOptionHoldingProxy extends BaseEntityProxy {
    StringProperty contractTypeProperty();
    StringProperty exercisePriceProperty();
    StringProperty exerciseStyleProperty();
    ObjectProperty<Date> expiryMonthProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    ObjectProperty<BigDecimal> intradayAvailableUnitsProperty();
    ObjectProperty<Integer> lotsProperty();
    ObjectProperty<BigDecimal> multiplierProperty();
    StringProperty optionTypeProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<Date> tradeDateProperty();
    ObjectProperty<BigDecimal> tradedPriceProperty();
}
