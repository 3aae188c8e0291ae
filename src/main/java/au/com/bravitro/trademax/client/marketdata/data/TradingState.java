/*
 * Holds a trading state's name and priority as observables, filled either from plain values or
 * from an MDPTradingState push, which can be reapplied later.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteIntegerObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;

import com.dionglobal.trademax.mdp.protocol.MDPTradingState;

import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableStringValue;

public class TradingState {
    private final LiteStringObservable nameProperty = new LiteStringObservable();
    private final LiteIntegerObservable priorityProperty = new LiteIntegerObservable();

    /**
     * Builds a state from local values rather than from a push.
     */
    public TradingState(String name, int priority) {
        this.nameProperty.setValue( name );
        this.priorityProperty.setValue( priority );
    }

    public TradingState(MDPTradingState mdpTradingState) {
        updateFromPush(mdpTradingState);
    }

    /**
     * Both fields are overwritten on every push with no has-check.
     */
    public void updateFromPush(MDPTradingState mdpTradingState) {
        nameProperty.set( mdpTradingState.getName() );
        priorityProperty.set( mdpTradingState.getPriority() );
    }

    public ObservableStringValue nameProperty() {
        return nameProperty;
    }

    public ObservableIntegerValue priorityProperty() {
        return priorityProperty;
    }

    /**
     * Reads the current name directly, for callers that need no binding.
     */
    public String getName() {
        return nameProperty.getValue();
    }


}
