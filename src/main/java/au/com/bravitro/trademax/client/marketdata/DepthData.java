/*
 * Describes the market depth of one exchange market as observable lists, kept per side: individual
 * order lines, depth lines and aggregated depth lines. Implementations are Disposable, report
 * validity, and take update listeners through addDepthListener, which returns a RemoveHandler.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.DepthAggregation;
import au.com.bravitro.trademax.client.marketdata.data.DepthDataImpl;
import au.com.bravitro.trademax.client.marketdata.data.DepthLine;
import au.com.bravitro.trademax.client.marketdata.data.OrderLine;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import javafx.collections.ObservableList;

public interface DepthData extends Disposable {

    ObservableList<OrderLine> getBuyOrders();
    ObservableList<OrderLine> getSellOrders();

    ObservableList<DepthLine> getBuyDepth();
    ObservableList<DepthLine> getSellDepth();


    ObservableList<DepthAggregation.AggregatedDepthLine> getAggregatedBuyDepth();
    ObservableList<DepthAggregation.AggregatedDepthLine> getAggregatedSellDepth();


    boolean isSourceAggregated();


    @Override
    void dispose();

    RemoveHandler addDepthListener(DepthDataImpl.InternalDepthUpdateListener depthUpdateListener);

    ExchangeMarket getExchangeMarket();

    boolean isValid();
}
