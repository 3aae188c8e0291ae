/*
 * Margin and capital figures for the clearing participant as a whole, held once in a
 * RiskDashboardDataBeanProxy beside the per-organisation summaries.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;

public interface ClearingParticipantMarginSummaryBeanProxy extends BaseEntityProxy {
    /**
     * achRatio and asxRatio are ratios kept beside the absolute amounts below, all as BigDecimal.
     */
    ObjectProperty<BigDecimal> achRatioProperty();
    ObjectProperty<BigDecimal> asxRatioProperty();
    ObjectProperty<BigDecimal> cbplProperty();
    ObjectProperty<BigDecimal> cmmProperty();
    ObjectProperty<BigDecimal> liquidCapitalProperty();
    ObjectProperty<BigDecimal> totalMarginProperty();
    ObjectProperty<BigDecimal> totalRiskRequirementProperty();
    ObjectProperty<BigDecimal> wcsProperty();
}
