/*
 * Exposes one sponsored holding as JavaFX properties that tables can bind to. Unit counts, prices,
 * values and dividend figures are BigDecimal, the instrument id is a boxed Integer, and codes and
 * descriptions are text.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerSponsHoldingProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> availableUnitsProperty();
    ObjectProperty<BigDecimal> currentPriceProperty();
    ObjectProperty<BigDecimal> currentValueProperty();
    ObjectProperty<BigDecimal> dividendRateProperty();
    ObjectProperty<BigDecimal> dividendYieldProperty();
    ObjectProperty<BigDecimal> estimatedIncomeProperty();
    StringProperty exchangeCodeProperty();
    /**
     * The accessor is lower case hin here, unlike HINProperty in the settlement and statement
     * proxies.
     */
    StringProperty hinProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    ObjectProperty<BigDecimal> registeredUnitsProperty();
    ObjectProperty<BigDecimal> reservedUnitsProperty();
    StringProperty securityCodeProperty();
    StringProperty securityDescriptionProperty();
}
