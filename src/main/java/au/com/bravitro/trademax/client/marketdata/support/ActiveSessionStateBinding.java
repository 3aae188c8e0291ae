/*
 * Chooses which of two session states is active by recomputing whenever the instrument session
 * state or the trading session state changes. If one side is missing the other is used, if both
 * are missing the result is null, and otherwise the higher priority wins.
 */
package au.com.bravitro.trademax.client.marketdata.support;

import au.com.bravitro.trademax.client.marketdata.data.TradingState;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ActiveSessionStateBinding extends ObjectBinding<TradingState>
{
    private final ObservableValue<TradingState> instrumentSessionState;
    private final ObservableValue<TradingState> tradingSessionState;

    public ActiveSessionStateBinding(ObservableValue<TradingState> instrumentSessionState,
                                     ObservableValue<TradingState> tradingSessionState)
    {
        this.instrumentSessionState = instrumentSessionState;
        this.tradingSessionState = tradingSessionState;

        bind(instrumentSessionState, tradingSessionState);
    }

    @Override
    protected TradingState computeValue()
    {
        TradingState marketSessionState = instrumentSessionState.getValue();
        TradingState tradingSessionState = this.tradingSessionState.getValue();
        // If both sides are null the binding holds null; if only one side is null the other value
        // is returned without comparing priorities.
        if (marketSessionState == null && tradingSessionState == null)
        {
            return null;
        }
        if (marketSessionState == null)
        {
            return tradingSessionState;
        }
        if (tradingSessionState == null)
        {
            return marketSessionState;
        }
        // The test is strictly greater, so a tie goes to the instrument session state: trading 5
        // against instrument 3 returns the trading state, but 4 against 4 returns the instrument
        // state.
        if (tradingSessionState.priorityProperty().get() > marketSessionState.priorityProperty().get())
        {
            return tradingSessionState;
        }
        return marketSessionState;
    }

    @Override
    public ObservableList<?> getDependencies()
    {
        // Builds a new list on each call, holding the same two sources passed to bind in the
        // constructor.
        return FXCollections.observableArrayList(instrumentSessionState, tradingSessionState);
    }

    @Override
    public void dispose()
    {
        unbind(instrumentSessionState, tradingSessionState);
    }
}
