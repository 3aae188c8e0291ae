/*
 * Event carrying the stress test ids for a filtered worst-case scenario run.
 */
package au.com.bravitro.trademax.client.widget.risk.events;

import java.util.List;

public class RiskRunFilteredWorstCaseScenarioEvent {
    private final List<Integer> stressTestIds;

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public RiskRunFilteredWorstCaseScenarioEvent(List<Integer> stressTestIds) {
        this.stressTestIds = stressTestIds;
    }

    public List<Integer> getStressTestIds() {
        return stressTestIds;
    }
}
