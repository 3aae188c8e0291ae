/*
 * Exposes one holding in a broker portfolio as JavaFX properties. Prices, values, dividend figures
 * and units are BigDecimal, the instrument id is a boxed Integer, and codes and descriptions are
 * text.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerPortfolioHoldingProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> bookValueOrCostProperty();
    ObjectProperty<BigDecimal> currentPriceProperty();
    ObjectProperty<BigDecimal> currentValueProperty();
    ObjectProperty<BigDecimal> dividendRateProperty();
    ObjectProperty<BigDecimal> dividendYieldProperty();
    ObjectProperty<BigDecimal> estimatedIncomeProperty();
    StringProperty exchangeCodeProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    /**
     * This accessor is spelled portfolioID, unlike portfolioIdProperty in the statement request,
     * so any lookup by property name must match this case.
     */
    StringProperty portfolioIDProperty();
    StringProperty securityCodeProperty();
    StringProperty securityDescriptionProperty();
    ObjectProperty<BigDecimal> unitPriceProperty();
    ObjectProperty<BigDecimal> unitsProperty();
}
