/*
 * Keeps one RiskStressTestStatus per stress test id in an observable map. The first push for an id
 * creates an entry, and later pushes update that same object in place, so anything bound to an
 * existing status object keeps receiving changes. dispose empties the map.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.support.Disposable;

import com.dionglobal.trademax.client.protocol.TCRiskStressTestStatus;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

public class RiskStressTestStatusMap implements Disposable {
	private final ObservableMap<Integer, RiskStressTestStatus> stressTestStatuses = FXCollections.observableHashMap();

	public ObservableMap<Integer, RiskStressTestStatus> getStatuses() {
		return stressTestStatuses;
	}

	public void updateStressTestStatus(TCRiskStressTestStatus tcRiskStressTestStatus) {
		RiskStressTestStatus stressTestStatus = stressTestStatuses.get(tcRiskStressTestStatus.getStressTestId());
		if (stressTestStatus != null) {
			stressTestStatus.updateFromPush(tcRiskStressTestStatus);
		} else {
			// The new status is filled from the push before it is put into the map, so map
			// listeners never see an entry without pushed values.
			stressTestStatus = new RiskStressTestStatus();
			stressTestStatus.updateFromPush(tcRiskStressTestStatus);
			stressTestStatuses.put(tcRiskStressTestStatus.getStressTestId(), stressTestStatus);
		}
	}

	@Override
	public void dispose() {
		stressTestStatuses.clear();
	}
}
