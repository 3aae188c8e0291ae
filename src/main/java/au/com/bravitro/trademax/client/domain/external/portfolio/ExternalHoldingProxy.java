/*
 * Exposes one holding from an external portfolio as JavaFX properties. Identifying codes are text,
 * cash holding is a boolean flag, and every quantity, price, fee and profit figure is a
 * BigDecimal.
 */
package au.com.bravitro.trademax.client.domain.external.portfolio;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface ExternalHoldingProxy extends BaseEntityProxy {
    StringProperty portfolioIdProperty();
    StringProperty securityCodeProperty();
    StringProperty exchangeCodeProperty();
    StringProperty currencyCodeProperty();
    BooleanProperty cashHoldingProperty();
    ObjectProperty<BigDecimal> unitsProperty();
    ObjectProperty<BigDecimal> availableUnitsProperty();
    /**
     * The unsettled buy and sell units, trade value and income sit beside units and available
     * units, and this interface enforces no relation between them.
     */
    ObjectProperty<BigDecimal> unsettledBuyUnitsProperty();
    ObjectProperty<BigDecimal> unsettledSellUnitsProperty();
    ObjectProperty<BigDecimal> unsettledTradeValueProperty();
    ObjectProperty<BigDecimal> unsettledIncomeProperty();
    ObjectProperty<BigDecimal> marketPriceProperty();
    ObjectProperty<BigDecimal> marketValueProperty();
    ObjectProperty<BigDecimal> feesValueProperty();
    /**
     * Cost and profit figures come as parallel gross and nett sets of five: cost price, cost
     * basis, and realised, unrealised and total profit or loss.
     */
    ObjectProperty<BigDecimal> grossCostPriceProperty();
    ObjectProperty<BigDecimal> grossCostBasisProperty();
    ObjectProperty<BigDecimal> grossRealisedProfitLossProperty();
    ObjectProperty<BigDecimal> grossUnrealisedProfitLossProperty();
    ObjectProperty<BigDecimal> grossTotalProfitLossProperty();
    ObjectProperty<BigDecimal> nettCostPriceProperty();
    ObjectProperty<BigDecimal> nettCostBasisProperty();
    ObjectProperty<BigDecimal> nettRealisedProfitLossProperty();
    ObjectProperty<BigDecimal> nettUnrealisedProfitLossProperty();
    ObjectProperty<BigDecimal> nettTotalProfitLossProperty();
}
