/*
 * Computes the set of exchange markets on which an order's market orders still have open ids. The
 * constructor binds the open-id property of every market order already in the order and attaches a
 * weak list listener that binds added market orders and unbinds removed ones, so the dependencies
 * follow the list. computeValue walks all market orders each time it runs; dispose detaches the
 * listener and unbinds the current members.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.MarketOrderId;
import au.com.bravitro.trademax.client.orders.Order;

import java.util.EnumSet;
import java.util.Set;

import javafx.beans.binding.ObjectBinding;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;

public class RestingExchangeMarketsBinding extends ObjectBinding<Set<ExchangeMarket>> {

    private final Order order;
    /**
     * The strong reference keeps the listener reachable; only the weak wrapper is registered on
     * the list, so without this field the listener could be collected and list changes would stop
     * being tracked.
     */
    private final ListChangeListener<MarketOrder> listener;
    private final WeakListChangeListener<MarketOrder> weakListener;

    public RestingExchangeMarketsBinding(final Order order) {
        this.order = order;
        // Tracks the open order ids of market orders as they are added to or removed from the order
        this.listener = new ListChangeListener<MarketOrder>() {
            @Override
            public void onChanged(Change<? extends MarketOrder> change) {
                while (change.next()) {

                    if (change.wasAdded()) {
                        for (int i = 0; i < change.getAddedSubList().size(); i++) {
                            MarketOrder addedMarketOrder = change.getAddedSubList().get(i);
                            bind(addedMarketOrder.openMarketOrderIdsProperty());
                        }
                    }

                    if (change.wasRemoved()) {
                        for (int i = 0; i < change.getRemoved().size(); i++) {
                            MarketOrder removedMarketOrder = change.getRemoved().get(i);
                            unbind(removedMarketOrder.openMarketOrderIdsProperty());
                        }
                    }

                }
                // bind and unbind leave the value as it was, so it is invalidated for the ids of
                // the market orders added or removed.
                invalidate();
            }
        };
        this.weakListener = new WeakListChangeListener<MarketOrder>(this.listener);

        // A weak registration lets the order's list hold the binding without keeping it alive.
        this.order.marketOrdersProperty().addListener(this.weakListener);

        // The listener only sees later changes, so market orders present now are bound here.
        for (MarketOrder marketOrder : this.order.marketOrdersProperty()) {
            bind(marketOrder.openMarketOrderIdsProperty());
        }
    }

    @Override
    public void dispose() {
        // Only current members need unbinding, because the listener already unbound any that were
        // removed.
        order.marketOrdersProperty().removeListener(this.weakListener);

        for (MarketOrder marketOrder : this.order.marketOrdersProperty()) {
            unbind(marketOrder.openMarketOrderIdsProperty());
        }
    }

    @Override
    protected Set<ExchangeMarket> computeValue() {
        // An EnumSet drops duplicates: two market orders with open ids on ASX give just {ASX}; no
        // market orders, or none with open ids, give an empty set.
        EnumSet<ExchangeMarket> restingExchangeMarkets = EnumSet.noneOf(ExchangeMarket.class);

        for (MarketOrder marketOrder : this.order.marketOrdersProperty()) {
            for (MarketOrderId marketOrderId : marketOrder.openMarketOrderIdsProperty()) {
                restingExchangeMarkets.add(marketOrderId.getExchangeMarket());
            }
        }

        return restingExchangeMarkets;
    }

}
