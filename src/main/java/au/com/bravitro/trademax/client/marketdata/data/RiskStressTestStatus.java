/*
 * Holds the observable state of one risk stress test, whether it is running and when it last ran,
 * which UI code reads through the two read-only property accessors; updateFromPush overwrites both
 * values from a pushed protocol message.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteBooleanObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;

import com.dionglobal.trademax.client.protocol.TCRiskStressTestStatus;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.util.Date;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

public class RiskStressTestStatus {
	private final LiteBooleanObservable running = new LiteBooleanObservable();
	private final LiteObjectObservable<Date> lastRun = new LiteObjectObservable<>();

	public ObservableBooleanValue runningProperty() {
		return running;
	}

	public ObservableValue<Date> lastRunProperty() {
		return lastRun;
	}

	/**
	 * The message is dereferenced without a null check, so callers must pass a non-null push.
	 */
	public void updateFromPush(TCRiskStressTestStatus tcRiskStressTestStatus) {
		running.setValue(tcRiskStressTestStatus.getRunning());
		// The pushed last-run field goes through DataTypeUtils.decodeDate to get the Date stored
		// in lastRun.
		lastRun.setValue(DataTypeUtils.decodeDate(tcRiskStressTestStatus.getLastRun()));
	}


}
