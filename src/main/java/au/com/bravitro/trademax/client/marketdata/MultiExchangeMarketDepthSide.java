/*
 * Keeps one side, buy or sell, of an instrument's market depth merged across exchange markets.
 * Order-line events are written into a combined order-line list, and a listener on that list
 * mirrors each addition and removal into the depth lines and the aggregation, then recomputes
 * overlap flags. Aggregated depth snapshots instead replace the depth lines of one exchange market
 * directly. Overlap flags compare ASX depth lines against the ASX equilibrium price and quantity,
 * followed through a map listener plus two property listeners that destroy detaches.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.DepthAggregation;
import au.com.bravitro.trademax.client.marketdata.data.DepthLine;
import au.com.bravitro.trademax.client.marketdata.data.DepthLines;
import au.com.bravitro.trademax.client.marketdata.data.EquilibriumPrice;
import au.com.bravitro.trademax.client.marketdata.data.FilteredMultiExchangeMarketOrderLines;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.MultiExchangeMarketOrderLines;
import au.com.bravitro.trademax.client.marketdata.data.MultiExchangeMarketOrderLinesImpl;
import au.com.bravitro.trademax.client.marketdata.data.OrderLine;
import au.com.bravitro.trademax.client.marketdata.data.OverlapState;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import com.dionglobal.trademax.mdp.protocol.MDPAggregatedDepthLine;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;

public class MultiExchangeMarketDepthSide {

    /**
     * Chooses the direction of the price comparison in the overlap check and is handed to the
     * order-line and aggregation structures.
     */
    private final boolean buy;

    /**
     * Combined order lines of all markets; the event methods only write here, and its list
     * listener carries each change on to depthLines and aggregation.
     */
    private final MultiExchangeMarketOrderLines orderLines;

    private final DepthLines depthLines;

    private final DepthAggregation aggregation;

    /**
     * Handles of listeners registered with the equilibrium price manager, released in destroy.
     */
    private final List<RemoveHandler> removeHandles = Lists.newArrayList();

    /**
     * Both property listeners are kept in fields so the very same instances can be removed when
     * the equilibrium price object is swapped or destroyed.
     */
    private final ChangeListener<Number> equilibriumQuantityListener = new ChangeListener<Number>() {

        @Override
        public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
            calculateOverlapFlagDepth();
        }
    };

    private final ChangeListener<BigDecimal> equilibriumPriceListener = new ChangeListener<BigDecimal>() {

        @Override
        public void changed(ObservableValue<? extends BigDecimal> observableValue, BigDecimal oldValue, BigDecimal newValue) {
            calculateOverlapFlagDepth();
        }
    };

    /**
     * Current equilibrium price object for this instrument on ASX, or null when none is known.
     */
    private EquilibriumPrice equilibriumPrice;

    /**
     * Set once every line has been reset to NO_OVERLAP while no equilibrium exists, so repeated
     * recalculations skip the reset loop; cleared again as soon as an equilibrium is present.
     */
    private boolean depthOverlapStateAllCleared = false;

    MultiExchangeMarketDepthSide(EquilibriumPriceManager equilibriumPriceManager, boolean buy, final InstrumentId instrumentId,
                                 String currencyCode, boolean chixLowLatency) {

        this.buy = buy;

        // chixLowLatency selects the unfiltered implementation; otherwise the filtered one is
        // used.
        orderLines = chixLowLatency ? new MultiExchangeMarketOrderLinesImpl(buy) : new FilteredMultiExchangeMarketOrderLines(buy);
        depthLines = new DepthLines();
        aggregation = new DepthAggregation(buy);

        // Seeds the current equilibrium before subscribing, so overlap flags are computed from the
        // start; the value may be null.
        onEquilibriumPriceChanged(equilibriumPriceManager.getEquilibriumPrice(ExchangeMarket.ASX, currencyCode, instrumentId));

        removeHandles.add(equilibriumPriceManager.addEquilibriumPricesChangesListener(ExchangeMarket.ASX, currencyCode,
                new MapChangeListener<InstrumentId, EquilibriumPrice>() {

                    @Override
                    public void onChanged(Change<? extends InstrumentId, ? extends EquilibriumPrice> change) {

                        // Changes for other instruments in the same market and currency are
                        // ignored.
                        if (change.getKey().equals(instrumentId)) {
                            // A replacement reports wasAdded, so the new value is used; a pure
                            // removal passes null, which detaches the property listeners and
                            // clears the overlap flags.
                            onEquilibriumPriceChanged(change.wasAdded() ? change.getValueAdded() : null);
                        }

                    }
                }));

        // This listener is not tracked in removeHandles; it lives as long as the orderLines object
        // it is attached to.
        orderLines.getOrderLines().addListener(new ListChangeListener<OrderLine>() {

            @Override
            public void onChanged(Change<? extends OrderLine> change) {

                while (change.next()) {

                    if (change.wasAdded()) {

                        // getFrom is the combined-list index of the first added line, so line i of
                        // the batch goes to from + i, keeping depthLines aligned with the combined
                        // order lines.
                        int from = change.getFrom();

                        for (int i = 0; i < change.getAddedSubList().size(); i++) {

                            OrderLine addedOrderLine = change.getAddedSubList().get(i);
                            depthLines.addOrderLineToDepth(addedOrderLine, from + i);
                            aggregation.addOrderLine(addedOrderLine);

                        }

                    }

                    if (change.wasRemoved()) {

                        for (int i = 0; i < change.getRemoved().size(); i++) {

                            OrderLine removedOrderLine = change.getRemoved().get(i);
                            // Removal is matched by the line's order number, not by index.
                            depthLines.removeOrderLineFromDepthByOrderNo(removedOrderLine);
                            aggregation.removeOrderLine(removedOrderLine);

                        }

                    }

                    // Recomputed once per change segment, after both its additions and removals
                    // are applied.
                    calculateOverlapFlagDepth();

                }

            }
        });

    }

    /**
     * Must be called when the side is discarded, so the manager and the equilibrium price
     * properties stop holding this object's listeners.
     */
    void destroy() {

        for (RemoveHandler removeHandle : removeHandles) {
            removeHandle.remove();
        }

        removeEquilibriumPriceListeners();

    }

    /**
     * Depth and aggregation are not touched here; they follow through the order-line list
     * listener.
     */
    void onAddOrderLine(ExchangeMarket exchangeMarket, OrderLine orderLine, int addPosition) {

        orderLines.addOrderLine(exchangeMarket, orderLine, addPosition);

    }

    void onRemoveOrderLine(ExchangeMarket exchangeMarket, String removeOrderNumber, int removePosition) {

        orderLines.removeOrderLine(exchangeMarket, removeOrderNumber, removePosition);

    }

    /**
     * updatePosition counts within one exchange market and is translated to a combined-list index;
     * a negative result skips the update, leaving depth, aggregation and flags unchanged.
     */
    void onOrderLineUpdated(OrderLine orderLine, int updatePosition, boolean hadCrossReference, long previousQuantity) {

        int positionInCombinedOrderLines = orderLines.getPositionInCombinedOrderLines(orderLine.getExchangeMarket(),
                updatePosition);

        if (positionInCombinedOrderLines >= 0) {

            depthLines.updateOrderLineInDepth(orderLine, positionInCombinedOrderLines, hadCrossReference);

            aggregation.updateOrderLine(orderLine, previousQuantity);

            calculateOverlapFlagDepth();

        }
    }

    /**
     * Replaces one market's lines: clearing and each add at index 0..n-1 fire the list listener,
     * so depth and aggregation are rebuilt line by line.
     */
    void setOrderLines(ExchangeMarket exchangeMarket, List<OrderLine> buyOrders) {

        orderLines.clearExchangeMarket(exchangeMarket);

        for (int i = 0; i < buyOrders.size(); i++) {
            orderLines.addOrderLine(exchangeMarket, buyOrders.get(i), i);
        }

    }

    /**
     * Compared by identity: the same object does nothing, otherwise listeners move from the old
     * object to the new one and flags are recomputed; null clears the flags.
     */
    void onEquilibriumPriceChanged(EquilibriumPrice equilibriumPrice) {

        if (this.equilibriumPrice != equilibriumPrice) {

            removeEquilibriumPriceListeners();

            this.equilibriumPrice = equilibriumPrice;

            if (this.equilibriumPrice != null) {

                this.equilibriumPrice.equilibriumQuantityProperty().addListener(equilibriumQuantityListener);
                this.equilibriumPrice.equilibriumPriceProperty().addListener(equilibriumPriceListener);

            }

            calculateOverlapFlagDepth();

        }
    }

    private void removeEquilibriumPriceListeners() {

        if (equilibriumPrice != null) {

            equilibriumPrice.equilibriumQuantityProperty().removeListener(equilibriumQuantityListener);
            equilibriumPrice.equilibriumPriceProperty().removeListener(equilibriumPriceListener);

        }

    }

    /**
     * Replaces one market's depth with an aggregated snapshot; a line without a premium gets a
     * null price, and the order count is cast to int.
     */
    public void setAggregatedDepth(List<MDPAggregatedDepthLine> depthLines, ExchangeMarket exchangeMarket) {

        // The aggregation must drop the old lines before the clear, because only the lines still
        // held in depthLines identify what to remove.
        for (DepthLine oldDepthLine : this.depthLines.getDepthLines()) {
            if (oldDepthLine.exchangeMarketProperty().getValue() == exchangeMarket) {
                aggregation.remove(oldDepthLine);
            }
        }
        this.depthLines.clear(exchangeMarket);

        for (MDPAggregatedDepthLine buyDepthLine : depthLines) {

            BigDecimal premium = null;

            if (buyDepthLine.hasPremium()) {
                premium = DataTypeUtils.decodeBigDecimal(buyDepthLine.getPremium());
            }

            DepthLine depthLine = new DepthLine(premium, buyDepthLine.getDemand(),
                    (int) buyDepthLine.getNumberOfOrders(), buyDepthLine.getUndisclosedQuantity(),
                    null, exchangeMarket);

            this.depthLines.add(depthLine);

            aggregation.add(depthLine);

        }

        calculateOverlapFlagDepth();

    }

    /**
     * Each source line is copied into a new DepthLine tagged with the given market, so the source
     * list's objects are never placed in this side's depth.
     */
    public void setAggregatedDepth(ObservableList<DepthLine> aggregatedDepthLines, ExchangeMarket exchangeMarket) {

        // the copied depth lines take the given exchange market
        depthLines.clear(exchangeMarket);

        for (DepthLine buyDepthLine : aggregatedDepthLines) {

            DepthLine depthLine = new DepthLine(buyDepthLine.premiumProperty().getValue(), buyDepthLine.quantityProperty().get(),
                    buyDepthLine.getOrdersCount(), buyDepthLine.undisclosedQuantityProperty().get(),
                    null, exchangeMarket);

            this.depthLines.add(depthLine);

            aggregation.add(depthLine);

        }

        calculateOverlapFlagDepth();

    }

    private void calculateOverlapFlagDepth() {

        BigDecimal eqPrice = equilibriumPrice != null ? equilibriumPrice.equilibriumPriceProperty().getValue() : null;
        Long eqQty = equilibriumPrice != null ? equilibriumPrice.equilibriumQuantityProperty().get() : null;

        ObservableList<DepthLine> orderLines = depthLines.getDepthLines();

        // Both values are needed; with either missing every line falls to the reset branch below.
        if (eqPrice != null && eqQty != null) {

            depthOverlapStateAllCleared = false;

            long remainingQty = eqQty;

            for (DepthLine orderLine : orderLines) {

                OverlapState overlapState = OverlapState.NO_OVERLAP;

                // only ASX depth lines can overlap
                if (orderLine.exchangeMarketProperty().getValue() == ExchangeMarket.ASX && remainingQty > 0) {

                    long quantity = orderLine.quantityProperty().get();
                    BigDecimal price = orderLine.premiumProperty().getValue();

                    // Buy lines qualify at or above the equilibrium price, sell lines at or below
                    // it; a null premium never qualifies.
                    if (price != null && ((buy && eqPrice.compareTo(price) <= 0) || (!buy && eqPrice.compareTo(price) >= 0))) {

                        if (remainingQty >= quantity) {

                            overlapState = OverlapState.OVERLAP;

                        }

                        else {

                            overlapState = OverlapState.PARTIAL_OVERLAP;

                        }
                    }

                    // Subtracted for every ASX line visited, even one whose price does not
                    // qualify, so such a line still uses up equilibrium quantity.
                    remainingQty -= quantity;

                }

                orderLine.setOverlap(overlapState);

            }

        }

        else {

            if (!depthOverlapStateAllCleared) {

                for (DepthLine buyOrder : orderLines) {
                    buyOrder.setOverlap(OverlapState.NO_OVERLAP);
                }

                depthOverlapStateAllCleared = true;

            }

        }
    }

    /**
     * Live list owned by orderLines; the same list that drives depth and aggregation updates.
     */
    ObservableList<OrderLine> getOrderLines() {
        return orderLines.getOrderLines();
    }

    ObservableList<DepthLine> getDepthLines() {
        return depthLines.getDepthLines();
    }

    ObservableList<DepthAggregation.AggregatedDepthLine> getAggregatedDepth() {
        return aggregation.getAggregatedDepth();
    }

}
