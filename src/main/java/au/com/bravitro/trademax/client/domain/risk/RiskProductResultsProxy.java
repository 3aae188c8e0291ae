/*
 * Margin results for one product in an account's exposure: the parts of the calculation, such as
 * scanning risk, intra-commodity charge, inter-commodity and inter-exchange credits, short option
 * minimum and spot charge, next to the resulting margins and net delta.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface RiskProductResultsProxy extends BaseEntityProxy {
    ObjectProperty<Integer> activeScenarioProperty();
    ObjectProperty<BigDecimal> additionalMarginProperty();
    ObjectProperty<BigDecimal> asxMarginProperty();
    ObjectProperty<BigDecimal> excessLongOptionValueProperty();
    ObjectProperty<BigDecimal> interCommodityCreditProperty();
    ObjectProperty<BigDecimal> interExchangeCreditProperty();
    ObjectProperty<BigDecimal> intraCommodityChargeProperty();
    ObjectProperty<BigDecimal> netDeltaProperty();
    ObjectProperty<BigDecimal> premiumMarginProperty();
    StringProperty productProperty();
    /**
     * An observable list of BigDecimal values whose length comes from the data, not from this
     * interface.
     */
    ListProperty<BigDecimal> riskArrayProperty();
    ObjectProperty<BigDecimal> riskMarginProperty();
    ObjectProperty<BigDecimal> scanningRiskProperty();
    ObjectProperty<BigDecimal> shortOptionMinimumProperty();
    ObjectProperty<BigDecimal> spotChargeProperty();
}
