/*
 * Merges the deals and the trade-chart points of several per-market DealsImpl sources into one
 * view. The constructor copies each source's deals into one list sorted by COMPARATOR, then keeps
 * that list in step through list listeners, while chart listeners feed single new points or full
 * rebuilds into baseChartData. baseChartData is a time-ascending series in which each run of equal
 * prices is cut to its first and last point. Every list returned by createDisposableChartData
 * mirrors it index for index, so each insert or removal in baseChartData is repeated at the same
 * position in those lists; dispose detaches all source listeners.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import com.dionglobal.trademax.common.util.BigDecimalUtils;
import com.dionglobal.trademax.common.util.ListUtils;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;

class MultiExchangeMarketDeals implements Deals {
    /**
     * Orders deals newest first; on equal dates the lower ExchangeMarket priority value comes
     * first, then the higher original sequence number. The constructor's sort and the binary
     * searches in onDealDataChanged both rely on this order.
     */
    private static class CrossExchangeMarketDealComparator implements Comparator<DealData> {
        @Override
        public int compare(DealData d1, DealData d2) {
            int c = -d1.dateProperty().get().compareTo(d2.dateProperty().get());
            if (c == 0) {
                c = Integer.compare(d1.getExchangeMarket().getPriority(), d2.getExchangeMarket().getPriority());
                if (c == 0) {
                    c = -Long.compare(d1.getOriginalSequenceNumber(), d2.getOriginalSequenceNumber());
                }
            }
            return c;
        }
    }

    private static final Comparator<DealData> COMPARATOR = new CrossExchangeMarketDealComparator();
    /** Resolved at construction time. These instances will never be removed */
    private final Collection<DealsImpl> underlyingDealDatas;
    /**
     * Merged deals of all sources, kept sorted by COMPARATOR so index 0 holds the newest deal.
     */
    private final ObservableList<DealData> dealData = FXCollections.observableArrayList();

    /**
     * Master chart series, ascending by time, that every list in disposableChartDatas mirrors by
     * index.
     */
    private final List<TradeChartDataPoint> baseChartData = Lists.newArrayList();
    /**
     * Lists handed out by createDisposableChartData that still receive updates.
     */
    private final List<ObservableList<Data<Number, Number>>> disposableChartDatas = new ArrayList<>();
    /**
     * Handles that detach the listeners added in the constructor; dispose calls each of them.
     */
    private final List<RemoveHandler> dealDataChangeListenersRemoveHandles = new ArrayList<>();
    private final List<RemoveHandler> subscribedChartDataRemoveHandles = new ArrayList<>(2);

    MultiExchangeMarketDeals(Collection<DealsImpl> underlyingDealDatas) {
        this.underlyingDealDatas = underlyingDealDatas;

        // For each source: copy its current deals, then listen for later deal changes and chart
        // updates.
        for (DealsImpl underlyingDealData : underlyingDealDatas) {
            ObservableList<DealData> dealData1 = underlyingDealData.getDealData();
            dealData.addAll(dealData1);
            dealDataChangeListenersRemoveHandles.add(
                ListenerUtils.addWeakListener(
                    dealData1,
                    new ListChangeListener<DealData>() {
                        @Override
                        public void onChanged(Change<? extends DealData> change) {
                            onDealDataChanged(change);
                        }
                    })
            );
            subscribedChartDataRemoveHandles.add(underlyingDealData.addChartDataUpdateListener(new DealsImpl.ChartUpdateListener() {
                @Override
                public void onDealsChartDataUpdated(DealData fromPush) {
                    onAddChartDataPoint(fromPush);
                }

                @Override
                public void onDealsChartCleared() {
                    rebuildChartData();
                }
            }));
        }
        // One sort after all sources are copied, because addAll leaves the deals grouped by
        // source; the binary searches in onDealDataChanged need this order from the start.
        Collections.sort(dealData, COMPARATOR);
        initializeCombinedChartData();
    }

    /**
     * Adds every source's raw points to whatever baseChartData already holds, then collapses
     * equal-price runs, so rebuildChartData must clear it first.
     */
    private void initializeCombinedChartData() {
        for (DealsImpl emDealData : underlyingDealDatas) {
            mergeBaseChartDataPoints(emDealData.getRawChartDataPoints());
        }
        normalizeChartDataPoints();
    }


    /**
     * Within each change step removals are applied before additions, each placed by binary search
     * under COMPARATOR. After each insert, a list above 1000 deals loses its last entry, the
     * oldest in COMPARATOR order; deals copied in by the constructor are not cut.
     */
    private void onDealDataChanged(ListChangeListener.Change<? extends DealData> change) {
        while (change.next()) {
            if (change.wasRemoved()) {
                List<? extends DealData> removed = change.getRemoved();
                for (DealData toRemove : removed) {
                    ListUtils.binarySearchRemove(toRemove, dealData, COMPARATOR);
                }
            }
            if (change.wasAdded()) {
                List<? extends DealData> added = change.getAddedSubList();
                for (DealData toAdd : added) {
                    ListUtils.binarySearchAdd(toAdd, dealData, COMPARATOR);
                    if (dealData.size() > 1000) {
                        dealData.remove(dealData.size() - 1);
                    }
                }
            }
        }
    }

    /**
     * Merges in one forward pass: basePos never moves back, so listToMerge must be ascending by
     * time, and a point lands after existing points with the same time. Example: base times [10,
     * 20, 30] merged with [15, 30] give [10, 15, 20, 30, 30], the last 30 being the merged one.
     */
    private void mergeBaseChartDataPoints(List<TradeChartDataPoint> listToMerge) {
        if (!baseChartData.isEmpty()) {
            int basePos = 0;
            for (TradeChartDataPoint toMerge : listToMerge) {
                while (basePos < baseChartData.size() && toMerge.getTime() >= baseChartData.get(basePos).getTime()) {
                    ++basePos;
                }
                if (basePos < baseChartData.size()) {
                    baseChartData.add(basePos, toMerge);
                } else {
                    baseChartData.add(toMerge);
                }
            }
        } else {
            baseChartData.addAll(listToMerge);
        }
    }

    /**
     * Removes each point whose neighbours on both sides share its price; the while loop re-tests
     * the same index after a removal. Example: prices [5, 5, 5, 5, 6] become [5, 5, 6].
     */
    private void normalizeChartDataPoints() {
        for (int i = 0; i < baseChartData.size(); ++i) {
            while (isSurroundedBySamePrice(baseChartData, i)) {
                baseChartData.remove(i);
            }
        }
    }

    /**
     * False for the first and last index, which lack a neighbour on one side; prices are compared
     * with BigDecimalUtils.isEqualCompare.
     */
    private boolean isSurroundedBySamePrice(List<TradeChartDataPoint> dataPoints, int pos) {
        if (pos < 1 || pos + 1 >= dataPoints.size()) {
            return false;
        }

        BigDecimal previousPrice = dataPoints.get(pos - 1).getPrice();
        BigDecimal thisPrice = dataPoints.get(pos).getPrice();
        BigDecimal nextPrice = dataPoints.get(pos + 1).getPrice();

        if (BigDecimalUtils.isEqualCompare(previousPrice, thisPrice)
            && BigDecimalUtils.isEqualCompare(thisPrice, nextPrice)) {
            return true;
        }
        return false;
    }

    private void onAddChartDataPoint(DealData fromPush) {
        if (baseChartData.size() == 0) {
            addDataPoint(fromPush, 0);
        } else {
            long newTime = fromPush.dateProperty().get().getTime();
            BigDecimal newPrice = fromPush.getPrice();

            int p = baseChartData.size() - 1;
            // Stops at the last point whose time is at or before newTime, so the new point goes
            // after any equal times.
            while (p >= 0 && newTime < baseChartData.get(p).getTime()) {
                --p;
            }

            // A deal older than every existing point is not added at all.
            if (p >= 0) { // p == -1 => new time is before all existing ones
                if (p > 0) { // p == 0 => new price doesn't have enough
                    // existing to now check for three in a row
                    TradeChartDataPoint previous = baseChartData.get(p);
                    TradeChartDataPoint prePrevious = baseChartData.get(p - 1);

                    // If the new price matches the two points before it, the middle of that run at
                    // p is removed from baseChartData and every mirror and p steps back, so the
                    // run keeps two endpoints as in normalizeChartDataPoints. Example: prices [4,
                    // 5, 5] plus a later push at 5 give [4, 5, new 5].
                    if (BigDecimalUtils.isEqualCompare(newPrice, previous.getPrice())
                        && BigDecimalUtils.isEqualCompare(newPrice, prePrevious.getPrice())) {
                        int removedIndex = p;

                        baseChartData.remove(removedIndex);
                        for (ObservableList<Data<Number, Number>> disposableChartData : disposableChartDatas) {
                            disposableChartData.remove(removedIndex);
                        }
                        p--;
                    }

                }
                addDataPoint(fromPush, p + 1);
            }
        }
    }

    /**
     * Inserts at index p in baseChartData and at the same index in every mirror list, each mirror
     * getting its own point from asChartDataPoint.
     */
    private void addDataPoint(DealData fromPush, int p) {
        TradeChartDataPoint dataPoint = TradeChartDataPoint.fromPush(fromPush);
        baseChartData.add(p, dataPoint);
        for (ObservableList<Data<Number, Number>> disposableChartData : disposableChartDatas) {
            disposableChartData.add(p, dataPoint.asChartDataPoint());
        }
    }

    @Override
    public ObservableList<DealData> getDealData() {
        return dealData;
    }

    /**
     * Registers the list before filling it, so it then follows every later insert, removal and
     * rebuild.
     */
    @Override
    public ObservableList<XYChart.Data<Number, Number>> createDisposableChartData() {
        ObservableList<Data<Number, Number>> disposableChartData = FXCollections.observableArrayList();
        disposableChartDatas.add(disposableChartData);
        for (TradeChartDataPoint dataPoint : baseChartData) {
            disposableChartData.add(dataPoint.asChartDataPoint());
        }
        return disposableChartData;
    }

    @Override
    public void disposeChartData(ObservableList<Data<Number, Number>> disposableChartData) {
        disposableChartDatas.remove(disposableChartData);
        disposableChartData.clear();
    }

    /**
     * Source listeners are detached first so no callback reaches the cleared lists; lists already
     * handed out are only unregistered, not emptied.
     */
    @Override
    public void dispose() {
        for (RemoveHandler removeHandle : dealDataChangeListenersRemoveHandles) {
            removeHandle.remove();
        }
        dealDataChangeListenersRemoveHandles.clear();
        for (RemoveHandler chartDataListenersRemoveHandle : subscribedChartDataRemoveHandles) {
            chartDataListenersRemoveHandle.remove();
        }
        subscribedChartDataRemoveHandles.clear();

        dealData.clear();
        baseChartData.clear();
        disposableChartDatas.clear();
    }

    /**
     * Runs when any source reports its chart cleared, and rebuilds the whole series from all
     * sources' raw points, not just that source's, before replacing each mirror's contents with
     * setAll.
     */
    private void rebuildChartData() {
        baseChartData.clear();
        initializeCombinedChartData();
        if (disposableChartDatas.size() > 0) {
            // Builds a separate copy of the rebuilt series for each registered list, so no point
            // instance is shared between lists.
            for (ObservableList<Data<Number, Number>> disposableChartData : disposableChartDatas) {
                List<Data<Number, Number>> points = new ArrayList<>();
                for (TradeChartDataPoint dataPoint : baseChartData) {
                    points.add(dataPoint.asChartDataPoint());
                }
                disposableChartData.setAll(points);
            }
        }
    }
}
