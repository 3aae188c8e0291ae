/*
 * A JavaFX object binding that resolves a trading state from up to three optional numeric state
 * sources. The constructor drops null sources and binds to the rest, so a change in any present
 * source invalidates the binding and the next read calls computeValue. computeValue picks the most
 * specific non-null number and looks it up through MarketData, and dispose unbinds the same
 * filtered array.
 */
package au.com.bravitro.trademax.client.marketdata.support;

import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.TradingState;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class TradingSessionStateBinding extends ObjectBinding<TradingState> {

    private final ObservableValue<Integer> marketState;
    private final ObservableValue<Integer> instrumentTypeState;
    private final ObservableValue<Integer> instrumentClassState;

    private final Observable[] dependencies;
    private final MarketData marketData;

    public TradingSessionStateBinding(ObservableValue<Integer> marketState,
                                      ObservableValue<Integer> instrumentTypeState,
                                      ObservableValue<Integer> instrumentClassState,
                                      MarketData marketData) {
        // Filtering out nulls first lets callers pass only the levels they have, and bind and
        // unbind then see the same array.
        this.dependencies = notNull(marketState, instrumentTypeState, instrumentClassState);
        this.marketData = marketData;
        this.marketState = marketState;
        this.instrumentTypeState = instrumentTypeState;
        this.instrumentClassState = instrumentClassState;
        bind(dependencies);
    }

    @Override
    protected TradingState computeValue() {
        // The most specific state wins: instrument class, then instrument type, then market.
        Integer stateNumber = instrumentClassState != null ? instrumentClassState.getValue() : null;
        // Example: an empty class state, type state 3 and market state 1 give 3. Only when both
        // class and type are null does the market state decide.
        if (stateNumber == null) {
            stateNumber = instrumentTypeState != null ? instrumentTypeState.getValue() : null;
            if (stateNumber == null && marketState != null) {
                stateNumber = marketState.getValue();
            }
        }
        // With no state at any level the result is null and MarketData is not consulted.
        return stateNumber != null ? marketData.getTradingState(stateNumber) : null;
    }

    @Override
    public ObservableList<?> getDependencies() {
        // Returns a new list on each call, holding only the non-null sources.
        return FXCollections.observableArrayList(dependencies);
    }

    @Override
    public void dispose() {
        unbind(dependencies);
    }


    /**
     * Keeps argument order and returns an empty array for a null or all-null input.
     */
    private static Observable[] notNull(Observable... args) {
        List<Observable> results = new ArrayList<>(args != null ? args.length : 0);
        if (args != null) {
            for (Observable arg : args) {
                if (arg != null) {
                    results.add(arg);
                }
            }
        }
        return results.toArray(new Observable[results.size()]);
    }
}
