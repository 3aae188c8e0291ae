/*
 * Event carrying the int id of a stress test that has finished.
 */
package au.com.bravitro.trademax.client.widget.risk.events;

public class RiskStressTestFinishedEvent {
    private final int stressTestId;

    public RiskStressTestFinishedEvent(int stressTestId) {
        this.stressTestId = stressTestId;
    }

    public int getStressTestId() {
        return stressTestId;
    }
}
