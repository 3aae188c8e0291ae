/*
 * Holds an instrument's state number as an observable value, filled from a pushed MDP status
 * message by updateFromPush or the message constructor, and reset to null by clear.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;

import com.dionglobal.trademax.mdp.protocol.MDPInstrumentStatus;

import javafx.beans.value.ObservableObjectValue;

public class InstrumentStatus {
	private final LiteObjectObservable<Integer> stateNumberProperty = new LiteObjectObservable<>();

	public InstrumentStatus() {
	}

	public InstrumentStatus(MDPInstrumentStatus instrumentStatus) {
		updateFromPush(instrumentStatus);
	}
	
	public void updateFromPush(MDPInstrumentStatus instrumentStatus) {
		stateNumberProperty.setValue(instrumentStatus.getStateNumber());
	}

	public ObservableObjectValue<Integer> stateNumberProperty() {
		return stateNumberProperty;
	}

	public void clear() {
		stateNumberProperty.setValue(null);
	}
}
