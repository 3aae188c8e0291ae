/*
 * Three exposure summaries side by side, start of day, current and stressed, together with the
 * name of the stress test.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface StressTestAccountExposuresBeanProxy extends BaseEntityProxy {
    ExposureSummaryProxy getCurrentExposureSummary();
    ExposureSummaryProxy getSodExposureSummary();
    ExposureSummaryProxy getStressedExposureSummary();
    String getStressTestName();
}
