/*
 * Event carrying the selected stress test and whether its overnight stress picture should be
 * shown.
 */
package au.com.bravitro.trademax.client.widget.risk.events;

import au.com.bravitro.trademax.client.domain.risk.StressTestBeanProxy;

public class RiskStressTestSelectedEvent {
    private final StressTestBeanProxy stressTest;
    /**
     * A primitive boolean with only one constructor, so every sender must choose it explicitly.
     */
    private final boolean showOvernightStressPicture;

    public RiskStressTestSelectedEvent(StressTestBeanProxy stressTest, boolean showOvernightStressPicture) {
        this.stressTest = stressTest;
        this.showOvernightStressPicture = showOvernightStressPicture;
    }

    public StressTestBeanProxy getStressTest() {
        return stressTest;
    }

    public boolean isShowOvernightStressPicture() {
        return showOvernightStressPicture;
    }
}
