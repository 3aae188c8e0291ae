/*
 * Bundles one estimate: a list of periods, a list of measures, a price target and a
 * recommendation. Each period carries a number, and a measure's figures are matched against that
 * number.
 */
package au.com.bravitro.trademax.client.domain.tr;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;

public interface TREstimateBeanProxy extends BaseEntityProxy {
    List<TRPeriodBeanProxy> getPeriods();
    List<TREstimateMeasureBeanProxy> getMeasures();
    TRPriceTargetBeanProxy getPriceTarget();
    TRRecommendationBeanProxy getRecommendation();
}
