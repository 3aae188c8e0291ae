/*
 * Implements DepthData for a case that supplies no depth: every order, depth and aggregated list
 * is an empty observable list from FXCollections, which rejects changes, so its listeners never
 * fire. Listener registration is a no-op, dispose does nothing, the exchange market is null and
 * isValid reports false, while isSourceAggregated reports true.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.DepthAggregation;
import au.com.bravitro.trademax.client.marketdata.data.DepthDataImpl;
import au.com.bravitro.trademax.client.marketdata.data.DepthLine;
import au.com.bravitro.trademax.client.marketdata.data.OrderLine;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class UnsupportedMultiExchangeMarketDepthData implements DepthData {

    /**
     * Empty and unmodifiable, so callers can bind to it without null checks but cannot add to it.
     */
    private final ObservableList<OrderLine> buyOrders = FXCollections.emptyObservableList();

    private final ObservableList<OrderLine> sellOrders = FXCollections.emptyObservableList();

    private final ObservableList<DepthLine> buyDepth = FXCollections.emptyObservableList();

    private final ObservableList<DepthLine> sellDepth = FXCollections.emptyObservableList();

    private final ObservableList<DepthAggregation.AggregatedDepthLine> aggregatedBuyDepth = FXCollections.emptyObservableList();

    private final ObservableList<DepthAggregation.AggregatedDepthLine> aggregatedSellDepth = FXCollections.emptyObservableList();

    @Override
    public ObservableList<OrderLine> getBuyOrders() {
        return buyOrders;
    }

    @Override
    public ObservableList<OrderLine> getSellOrders() {
        return sellOrders;
    }

    @Override
    public ObservableList<DepthLine> getBuyDepth() {
        return buyDepth;
    }

    @Override
    public ObservableList<DepthLine> getSellDepth() {
        return sellDepth;
    }

    @Override
    public ObservableList<DepthAggregation.AggregatedDepthLine> getAggregatedBuyDepth() {
        return aggregatedBuyDepth;
    }

    @Override
    public ObservableList<DepthAggregation.AggregatedDepthLine> getAggregatedSellDepth() {
        return aggregatedSellDepth;
    }

    @Override
    public boolean isSourceAggregated() {
        // Fixed at true regardless of content.
        return true;
    }

    @Override
    public void dispose() {
        // noop
    }

    @Override
    public RemoveHandler addDepthListener(DepthDataImpl.InternalDepthUpdateListener depthListener) {
        // Nothing is registered, so the given listener is never called and removing it does
        // nothing.
        return new RemoveHandler() {
            @Override
            public void remove() {
                // noop
            }
        };
    }

    @Override
    public ExchangeMarket getExchangeMarket() {
        // No exchange market is tied to this data; callers must handle null.
        return null;
    }

    @Override
    public boolean isValid() {
        // Reports the data as invalid.
        return false;
    }

}
