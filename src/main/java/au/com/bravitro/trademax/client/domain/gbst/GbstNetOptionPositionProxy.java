/*
 * Gives a net option position as read-only JavaFX properties. They describe the contract
 * (underlying, type, expiry, strike, exercise style, multiplier, units per lot) and the holding
 * (units, unfilled open order units, total value, average price).
 */
package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;

public interface GbstNetOptionPositionProxy extends BaseEntityProxy {
    ReadOnlyObjectProperty<Integer> instrumentIdProperty();
    ReadOnlyStringProperty exchangeCodeProperty();
    ReadOnlyStringProperty underlyingSecurityCodeProperty();
    ReadOnlyStringProperty securityCodeProperty();
    ReadOnlyStringProperty securityDescriptionProperty();
    ReadOnlyStringProperty optionTypeProperty();
    ReadOnlyObjectProperty<Date> expiryDateProperty();
    /**
     * Multiplier and units per lot are separate BigDecimal values; any contract-size arithmetic
     * that combines them with units is left to callers.
     */
    ReadOnlyObjectProperty<BigDecimal> multiplierProperty();
    ReadOnlyObjectProperty<BigDecimal> unitsPerLotProperty();
    ReadOnlyObjectProperty<BigDecimal> strikePriceProperty();
    ReadOnlyStringProperty exerciseStyleProperty();
    ReadOnlyObjectProperty<BigDecimal> unitsProperty();
    ReadOnlyObjectProperty<BigDecimal> unfilledOpenOrderUnitsProperty();
    ReadOnlyObjectProperty<BigDecimal> totalValueProperty();
    ReadOnlyObjectProperty<BigDecimal> averagePriceProperty();
}
