/*
 * Exposes the TradingState for one integer market state code, looked up through marketData and
 * recomputed whenever the code changes.
 */
package au.com.bravitro.trademax.client.marketdata.support;

import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.TradingState;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class MarketTradingStateBinding extends ObjectBinding<TradingState>
{
    private final ObservableValue<Integer> marketState;
    private final MarketData marketData;

    public MarketTradingStateBinding(ObservableValue<Integer> marketState, MarketData marketData)
    {
        bind(marketState);
        this.marketData = marketData;
        this.marketState = marketState;
    }

    @Override
    protected TradingState computeValue()
    {
        Integer stateNumber = marketState.getValue();
        // A null code yields null without calling getTradingState; otherwise the lookup result is
        // returned as it is, including null.
        return stateNumber != null ? marketData.getTradingState(stateNumber) : null;
    }

    @Override
    public ObservableList<?> getDependencies()
    {
        // Returns a new single-element list holding the one source passed to bind.
        return FXCollections.observableArrayList(marketState);
    }

    @Override
    public void dispose()
    {
        unbind(marketState);
    }
}
