/*
 * Works out one session state for an instrument from up to three integer state codes: the series,
 * a linked underlying and an underlying. Each code is turned into a TradingState through
 * marketData. The series result is replaced by a later one only when the current choice is null or
 * the later one has strictly higher priority. The linked underlying and underlying sources may be
 * null; null sources are left out of the dependency array, so the binding listens only to the
 * sources it was given and unbinds the same array on dispose.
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

public class InstrumentSessionStateBinding extends ObjectBinding<TradingState>
{
    private final ObservableValue<Integer> linkedUnderlyingState;
    private final ObservableValue<Integer> underlyingState;
    private final ObservableValue<Integer> seriesState;
    private final MarketData marketData;
    private final Observable[] dependencies;

    public InstrumentSessionStateBinding(ObservableValue<Integer> linkedUnderlyingState,
                                         ObservableValue<Integer> underlyingState,
                                         ObservableValue<Integer> seriesState,
                                         MarketData marketData)
    {
        // Filtering out nulls lets bind, getDependencies and dispose all work on one array of the
        // sources actually supplied, kept in their given order.
        dependencies = notNull(linkedUnderlyingState, underlyingState, seriesState);
        this.marketData = marketData;
        this.linkedUnderlyingState = linkedUnderlyingState;
        this.underlyingState = underlyingState;
        this.seriesState = seriesState;

        bind(dependencies);
    }

    @Override
    protected TradingState computeValue()
    {
        //start from the state of the series, then take the linked underlying
        //or underlying state instead, whichever has the highest priority
        TradingState marketSessionState = marketData.getTradingState(seriesState.getValue());
        if (linkedUnderlyingState != null)
        {
            TradingState linkedUnderlyingSessionState = marketData.getTradingState(linkedUnderlyingState.getValue());
            // When the series lookup gave null, the linked underlying result is taken even if it
            // is null as well.
            if (marketSessionState == null || (linkedUnderlyingSessionState != null &&
                                               linkedUnderlyingSessionState.priorityProperty().get() >
                                               marketSessionState.priorityProperty().get()))
            {
                marketSessionState = linkedUnderlyingSessionState;
            }
        }
        if (underlyingState != null)
        {
            TradingState underlyingSessionState = marketData.getTradingState(underlyingState.getValue());
            // Because the test is strictly greater, a tie keeps the earlier pick. With series 2,
            // linked underlying 5 and underlying 5, the linked underlying state is returned, while
            // an underlying of 6 would win.
            if (marketSessionState == null || (underlyingSessionState != null &&
                                               underlyingSessionState.priorityProperty().get() >
                                               marketSessionState.priorityProperty().get()))
            {
                marketSessionState = underlyingSessionState;
            }
        }
        return marketSessionState;
    }

    @Override
    public ObservableList<?> getDependencies()
    {
        return FXCollections.observableArrayList(dependencies);
    }

    @Override
    public void dispose()
    {
        unbind(dependencies);
    }

    /**
     * Returns the non-null arguments in their original order. A null array, or arguments that are
     * all null, give an empty array.
     */
    private static Observable[] notNull(Observable... stuff)
    {
        List<Observable> out = new ArrayList<Observable>(stuff != null ? stuff.length : 0);
        if (stuff != null)
        {
            for (Observable object : stuff)
            {
                if (object != null)
                {
                    out.add(object);
                }
            }
        }
        return out.toArray(new Observable[out.size()]);
    }
}
