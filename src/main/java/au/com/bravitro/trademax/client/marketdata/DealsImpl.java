/*
 * Holds the recent deals for one exchange market and a price history that feeds chart series.
 * Pushed data arrives through setBaselineDealData, which replaces the whole list, and through
 * addDealData, which puts new deals at the front, updates repeats in place and trims the list. Two
 * change listeners on the deal list do the rest: one passes changes to a DealChangeListener, and
 * the other indexes deals by buy and sell market order id and sets their cross references. When
 * XRefLookup reports an order id, the deals indexed under that id go to the consumer. Each
 * disposable chart list is kept equal in length and order to dealPriceHistory.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.marketdata.listeners.DealChangeListener;
import au.com.bravitro.trademax.client.marketdata.listeners.DealDataXRefConsumer;
import au.com.bravitro.trademax.client.orders.MarketOrderId;
import au.com.bravitro.trademax.client.orders.XRefLookup;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.listener.WeakFXCollections;

import com.dionglobal.trademax.common.util.BigDecimalUtils;
import com.dionglobal.trademax.mdp.protocol.MDPDealData;
import com.dionglobal.trademax.mdp.protocol.MDPXYData;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.scene.chart.XYChart.Data;

public class DealsImpl implements Deals {

    /**
     * Only addDealData enforces this limit, by dropping the oldest deals from the end of the list.
     */
    static final int MAX_DEALS = 1000;

    private final ExchangeMarket exchangeMarket;

    /**
     * Keyed by original sequence number, so a later push of a known deal updates the existing
     * object instead of adding a second row.
     */
    private final Map<Long, DealData> dealDataIndex = Maps.newHashMap();
    private final ObservableList<DealData> dealData = WeakFXCollections.observableArrayList();


    /**
     * Points in arrival order. Every disposable chart list holds one Data at the same position for
     * each point here.
     */
    private final List<TradeChartDataPoint> dealPriceHistory = new ArrayList<>();

    /**
     * Lists handed out by createDisposableChartData. Each gets every add and remove made to
     * dealPriceHistory until it is passed to disposeChartData.
     */
    private final List<ObservableList<Data<Number, Number>>> disposableDealChartDatas = new ArrayList<>();


    private final List<ChartUpdateListener> chartDataUpdateListeners = new ArrayList<>();

    private final Consumer<DealData> dealDataConsumer;
    private final ListChangeListener<DealData> dealChangeListener;
    /**
     * The weak wrappers hold their listeners only weakly, so the strong listener fields keep them
     * reachable for as long as this object lives.
     */
    private final WeakListChangeListener<DealData> weakDealChangeListener;
    private final RemoveHandler xrefRemoveHandler;

    /**
     * The values are hash sets, so putting the same deal twice under one order id stores it once.
     */
    private final Multimap<MarketOrderId, DealData> marketOrderIdBuyDealDataLookup =
            MultimapBuilder.hashKeys().hashSetValues().build();

    private final Multimap<MarketOrderId, DealData> marketOrderIdSellDealDataLookup =
             MultimapBuilder.hashKeys().hashSetValues().build();
    private final ListChangeListener<DealData> dealDataLookupListener;
    private final WeakListChangeListener<DealData> weakDealDataLookupListener;

    public DealsImpl(ExchangeMarket exchangeMarket, XRefLookup xRefLookup) {
        this.exchangeMarket = exchangeMarket;
        this.dealDataConsumer = new DealDataXRefConsumer(xRefLookup);

        // The cast holds because the consumer was built as a DealDataXRefConsumer on the line
        // above.
        this.dealChangeListener = new DealChangeListener((DealDataXRefConsumer) this.dealDataConsumer);

        this.weakDealChangeListener = new WeakListChangeListener<>(this.dealChangeListener);
        this.dealData.addListener(this.weakDealChangeListener);

        // For each added deal, a non-null buy or sell order id indexes the deal and fills that
        // side's cross reference from xRefLookup. For each removed deal, both index entries are
        // taken out.
        this.dealDataLookupListener = change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    for(DealData dealData : change.getAddedSubList()) {
                        MarketOrderId buyMarketOrderId = dealData.getBuyMarketOrderId();
                        if (buyMarketOrderId != null) {
                            this.marketOrderIdBuyDealDataLookup.put(buyMarketOrderId, dealData);
                            dealData.orderBuyCrossReference().setValue(xRefLookup.get(buyMarketOrderId));
                        }
                        MarketOrderId sellMarketOrderId = dealData.getSellMarketOrderId();
                        if (sellMarketOrderId != null) {
                            this.marketOrderIdSellDealDataLookup.put(sellMarketOrderId, dealData);
                            dealData.orderSellCrossReference().setValue(xRefLookup.get(sellMarketOrderId));
                        }
                    }
                }
                if (change.wasRemoved()) {
                    for (DealData dealData : change.getRemoved()) {
                        this.marketOrderIdBuyDealDataLookup.remove(dealData.getBuyMarketOrderId(), dealData);
                        this.marketOrderIdSellDealDataLookup.remove(dealData.getSellMarketOrderId(), dealData);
                    }
                }
            }
        };
        this.weakDealDataLookupListener = new WeakListChangeListener<>(this.dealDataLookupListener);

        this.dealData.addListener(this.weakDealDataLookupListener);

        // When xRefLookup reports an order id, every deal indexed under it on the sell side and
        // then the buy side goes to dealDataConsumer.
        this.xrefRemoveHandler = xRefLookup.addListener(marketOrderId ->
                Stream.concat(this.marketOrderIdSellDealDataLookup.get(marketOrderId).stream(),
                        this.marketOrderIdBuyDealDataLookup.get(marketOrderId).stream())
                        .forEach(this.dealDataConsumer));

    }

    /**
     * Rows are disposed before the clear, and the clear still reaches the lookup listener, which
     * empties both order-id indexes. Disposable lists are emptied but stay registered, so later
     * points still reach them.
     */
    public void removeDealData() {

        for(DealData row : this.dealData) {
            row.dispose();
        }
        this.dealData.clear();

        this.dealDataIndex.clear();
        this.dealPriceHistory.clear();

        for(ObservableList<Data<Number, Number>> dataSeries : this.disposableDealChartDatas) {
            dataSeries.clear();
        }

        for(ChartUpdateListener listener : chartDataUpdateListeners) {
            listener.onDealsChartCleared();
        }
    }

    /**
     * Replaces the list contents, but index entries and chart points are added to what is already
     * held and are not trimmed to MAX_DEALS. Existing disposable lists are given the new points
     * too.
     */
    void setBaselineDealData(List<MDPDealData> pushDeals, List<MDPXYData> pushDataPoints) {


        Map<Long, DealData> indexedDeals = this.dealDataIndex;

        List<DealData> tempDeals = new ArrayList<>(pushDeals.size());

        for(MDPDealData pushDeal : pushDeals) {
            DealData fromPush = DealData.createFromPush(this.exchangeMarket, pushDeal);
            tempDeals.add(fromPush);
            // If pushDeals repeats a sequence number, both deals stay in the list, but the index
            // keeps only the later one.
            indexedDeals.put(pushDeal.getOriginalSequenceNumber(), fromPush);
        }

        // A single setAll fires one change with the old deals removed and the new ones added, so
        // the order-id indexes are rebuilt to match.
        this.dealData.setAll(tempDeals);

        List<TradeChartDataPoint> chartData = this.dealPriceHistory;
        // Baseline points are added as they come, without the price filter or flattening used in
        // addDealsChartData.
        for(MDPXYData pushDataPoint: pushDataPoints) {
            TradeChartDataPoint dataPoint = TradeChartDataPoint.fromPush(pushDataPoint);
            chartData.add(dataPoint);
            for(ObservableList<Data<Number, Number>> disposableChartData : disposableDealChartDatas) {
                disposableChartData.add(dataPoint.asChartDataPoint());
            }
        }

    }

    void addDealData(MDPDealData pushDeal) {

        Map<Long, DealData> indexedDeals = this.dealDataIndex;
        ObservableList<DealData> deals = this.dealData;

        long key = pushDeal.getOriginalSequenceNumber();
        // Only a deal with a new sequence number is inserted at index 0, which keeps the list
        // newest first. A known number is updated in place and adds no chart point.
        if(!indexedDeals.containsKey(key)) {

            DealData fromPush = DealData.createFromPush(this.exchangeMarket, pushDeal);
            deals.add(0, fromPush);
            indexedDeals.put(pushDeal.getOriginalSequenceNumber(), fromPush);

            // Example: with 1000 deals, one more makes 1001, so the entry at index 1000 (the
            // oldest) is removed, along with its index entry.
            while(deals.size() > MAX_DEALS) {
                DealData removed = deals.remove(deals.size() - 1);
                if(removed != null) {
                    indexedDeals.remove(removed.getOriginalSequenceNumber());
                }
            }
            addDealsChartData(fromPush);

        } else {

            DealData existingDealData = indexedDeals.get(key);
            existingDealData.updateFromPush(pushDeal);
        }


    }

    /**
     * Adds a point only for a deal with a non-null, non-zero price that has isUpdatedLastPrice
     * set. When the last two points already equal the new price, the last one is dropped first, so
     * a run of equal prices keeps its first and latest points. Example: prices 5, 10, 10 with a
     * new 10 become 5, 10, 10, not 5, 10, 10, 10.
     */
    private void addDealsChartData(DealData fromPush) {

        List<TradeChartDataPoint> chartData = this.dealPriceHistory;

        final BigDecimal newPrice = fromPush.priceProperty().get();

        if(newPrice != null && newPrice.signum() != 0 && fromPush.isUpdatedLastPrice()) {

            if (!chartData.isEmpty() && chartData.size() >= 2) {
                TradeChartDataPoint previous = chartData.get(chartData.size() - 1);
                TradeChartDataPoint prePrevious = chartData.get(chartData.size() - 2);

                if(BigDecimalUtils.isEqualCompare(newPrice, previous.getPrice()) &&
                        BigDecimalUtils.isEqualCompare(newPrice, prePrevious.getPrice())) {

                    // The same index is valid in every disposable list because each one matches
                    // dealPriceHistory position for position.
                    int removedIndex = chartData.size() - 1;

                    // remove last value from current list and all disposable historical datas
                    chartData.remove(removedIndex);
                    for(ObservableList<Data<Number, Number>> disposableChartData : disposableDealChartDatas) {
                        disposableChartData.remove(removedIndex);
                    }
                }
            }
            TradeChartDataPoint dataPoint = TradeChartDataPoint.fromPush(fromPush);

            chartData.add(dataPoint);
            for(ObservableList<Data<Number, Number>> disposableChartData : disposableDealChartDatas) {
                disposableChartData.add(dataPoint.asChartDataPoint());
            }

            // Listeners are told only after the point is in dealPriceHistory and in every
            // disposable list.
            for(ChartUpdateListener listener : chartDataUpdateListeners) {
                listener.onDealsChartDataUpdated(fromPush);
            }
        }
    }

    @Override
    public ObservableList<Data<Number, Number>> createDisposableChartData() {
        ObservableList<Data<Number, Number>> disposableChartData = FXCollections.observableArrayList();
        disposableDealChartDatas.add(disposableChartData);

        List<TradeChartDataPoint> sourceList = this.dealPriceHistory;
        for(TradeChartDataPoint dataPoint : sourceList) {
            disposableChartData.add(dataPoint.asChartDataPoint());
        }

        return disposableChartData;
    }

    @Override
    public void disposeChartData(ObservableList<Data<Number, Number>> disposableChartData) {
        disposableDealChartDatas.remove(disposableChartData);
    }

    @Override
    public ObservableList<DealData> getDealData() {
        // Returns the live list, so callers see every later change.
        return dealData;
    }

    /**
     * The returned handle's remove() takes out one occurrence of this listener. Adding the same
     * listener twice gives two registrations.
     */
    RemoveHandler addChartDataUpdateListener(ChartUpdateListener listener) {
        this.chartDataUpdateListeners.add(listener);
        return new RemoveHandler() {
            @Override
            public void remove() {
                chartDataUpdateListeners.remove(listener);
            }
        };
    }

    List<TradeChartDataPoint> getRawChartDataPoints() {
        // Returns the live history, not a copy.
        return this.dealPriceHistory;
    }

    @Override
    public void dispose() {
        // Runs first, while the listeners are still attached, so the clear also empties the
        // order-id indexes before they are detached.
        removeDealData();
        this.disposableDealChartDatas.clear();

        this.dealData.removeListener(this.weakDealChangeListener);
        this.dealData.removeListener(this.weakDealDataLookupListener);

        this.xrefRemoveHandler.remove();
    }

    /**
     * onDealsChartDataUpdated fires after addDealData appends a point, and onDealsChartCleared
     * fires from removeDealData. setBaselineDealData calls neither.
     */
    public interface ChartUpdateListener {
        void onDealsChartDataUpdated(DealData dealData);
        void onDealsChartCleared();
    }



}
