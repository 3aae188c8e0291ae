/*
 * Event carrying the int id of the stress test whose picture has been cleared.
 */
package au.com.bravitro.trademax.client.widget.risk.events;

public class RiskStressTestPictureClearedEvent {
    private final int stressTestId;

    public RiskStressTestPictureClearedEvent(int stressTestId) {
        this.stressTestId = stressTestId;
    }

    public int getStressTestId() {
        return stressTestId;
    }
}
