/*
 * Combines the market depth of several per-market DepthData sources into one view with a buy side
 * and a sell side, each a MultiExchangeMarketDepthSide. The constructor seeds both sides from each
 * source's current state, as aggregated depth or as order lines depending on the source, and
 * registers itself as that source's listener. Later add, remove, update and reset callbacks are
 * routed by DTSide to the matching side object, which owns the lists the getters return. dispose
 * detaches those listeners and then destroys both sides.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.DepthAggregation;
import au.com.bravitro.trademax.client.marketdata.data.DepthDataImpl;
import au.com.bravitro.trademax.client.marketdata.data.DepthLine;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.OrderLine;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.MDPAggregatedDepthLine;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javafx.collections.ObservableList;

public class MultiExchangeMarketDepthData implements DepthDataImpl.InternalDepthUpdateListener, DepthData {
    private final MultiExchangeMarketDepthSide buySide;
    private final MultiExchangeMarketDepthSide sellSide;
    /**
     * True when at least one source is aggregated; fixed at construction and not changed by later
     * callbacks.
     */
    private final boolean sourceAggregated;
    /**
     * True when at least one source reports valid; also fixed at construction, and with no sources
     * both flags are false.
     */
    private final boolean valid;
    /**
     * One handle per source listener registration, removed by dispose.
     */
    private final List<RemoveHandler> removeHandles = Lists.newArrayList();

    MultiExchangeMarketDepthData(
        EquilibriumPriceManager equilibriumPriceManager, InstrumentId instrumentId,
        String currencyCode,
        Collection<DepthData> depthDatas,
        boolean chixLowLatency
    ) {

        // Both sides get the same equilibrium price manager, instrument, currency and
        // chixLowLatency flag; only the buy flag differs.
        this.buySide = new MultiExchangeMarketDepthSide(equilibriumPriceManager, true, instrumentId, currencyCode, chixLowLatency);
        this.sellSide = new MultiExchangeMarketDepthSide(equilibriumPriceManager, false, instrumentId, currencyCode, chixLowLatency);

        boolean sourceAggregated = false;
        boolean valid = false;

        for (DepthData depthData : depthDatas) {
            sourceAggregated |= depthData.isSourceAggregated();
            valid |= depthData.isValid();
            // A source seeds the sides with its aggregated depth lines if it is aggregated,
            // otherwise with its buy and sell order lines, passing its exchange market along
            // either way.
            if (depthData.isSourceAggregated()) {
                setAggregatedDepth(depthData.getExchangeMarket(), depthData.getBuyDepth(), depthData.getSellDepth());
            } else {
                setOrderLines(depthData.getExchangeMarket(), depthData.getBuyOrders(), depthData.getSellOrders());
            }

            // Registered after that source's current state is copied in.
            removeHandles.add(depthData.addDepthListener(this));
        }

        this.sourceAggregated = sourceAggregated;
        this.valid = valid;
    }

    private void setAggregatedDepth(ExchangeMarket exchangeMarket, ObservableList<DepthLine> aggregatedBuyDepth, ObservableList<DepthLine> aggregatedSellDepth) {
        buySide.setAggregatedDepth(aggregatedBuyDepth, exchangeMarket);
        sellSide.setAggregatedDepth(aggregatedSellDepth, exchangeMarket);
    }

    @Override
    public void dispose() {
        for (RemoveHandler removeHandle : removeHandles) {
            removeHandle.remove();
        }
        buySide.destroy();
        sellSide.destroy();
    }

    @Override
    public RemoveHandler addDepthListener(DepthDataImpl.InternalDepthUpdateListener depthListener) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public ExchangeMarket getExchangeMarket() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void onAddOrderLine(ExchangeMarket exchangeMarket, DTSide side, OrderLine orderLine, int addPosition) {
        // Routing rule shared by the callbacks below: BUY goes to buySide and any other DTSide
        // value to sellSide.
        if (side == DTSide.BUY) {
            buySide.onAddOrderLine(exchangeMarket, orderLine, addPosition);
        } else {
            sellSide.onAddOrderLine(exchangeMarket, orderLine, addPosition);
        }
    }

    @Override
    public void onRemoveOrderLine(ExchangeMarket exchangeMarket, DTSide side, String removeOrderNumber, int removePosition) {
        if (side == DTSide.BUY) {
            buySide.onRemoveOrderLine(exchangeMarket, removeOrderNumber, removePosition);
        } else {
            sellSide.onRemoveOrderLine(exchangeMarket, removeOrderNumber, removePosition);
        }
    }

    @Override
    public void onOrderLineUpdated(DTSide side, OrderLine orderLine, int updatePosition, boolean hadCrossReference, long previousQuantity) {
        if (side == DTSide.BUY) {
            buySide.onOrderLineUpdated(orderLine, updatePosition, hadCrossReference, previousQuantity);
        } else {
            sellSide.onOrderLineUpdated(orderLine, updatePosition, hadCrossReference, previousQuantity);
        }
    }

    @Override
    public void setOrderLines(ExchangeMarket exchangeMarket, List<OrderLine> buyOrders, List<OrderLine> sellOrders) {
        buySide.setOrderLines(exchangeMarket, buyOrders);
        sellSide.setOrderLines(exchangeMarket, sellOrders);
    }

    @Override
    public void onAggregatedDepthSet(ExchangeMarket exchangeMarket, List<MDPAggregatedDepthLine> aggregatedBuyDepth, List<MDPAggregatedDepthLine> aggregatedSellDepth) {
        buySide.setAggregatedDepth(aggregatedBuyDepth, exchangeMarket);
        sellSide.setAggregatedDepth(aggregatedSellDepth, exchangeMarket);
    }

    @Override
    public ObservableList<OrderLine> getBuyOrders() {
        return buySide.getOrderLines();
    }

    @Override
    public ObservableList<OrderLine> getSellOrders() {
        return sellSide.getOrderLines();
    }

    @Override
    public ObservableList<DepthLine> getBuyDepth() {
        return buySide.getDepthLines();
    }

    @Override
    public ObservableList<DepthLine> getSellDepth() {
        return sellSide.getDepthLines();
    }

    @Override
    public ObservableList<DepthAggregation.AggregatedDepthLine> getAggregatedBuyDepth() {
        return buySide.getAggregatedDepth();
    }

    @Override
    public ObservableList<DepthAggregation.AggregatedDepthLine> getAggregatedSellDepth() {
        return sellSide.getAggregatedDepth();
    }

    @Override
    public boolean isSourceAggregated() {
        return sourceAggregated;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
