/*
 * Drives the table of working orders claimed by operators. It supplies the claimed-orders list to
 * the base tab presenter, along with a filter predicate rebuilt whenever either of two view
 * toggles changes, and the claiming user's id for the my-orders filter. Selection requests come
 * from the event bus. If the order's row is already in the table, it is selected at once;
 * otherwise its id is kept and the items listener selects the row when it appears. Double-clicks
 * and accept-and-work events are sent to submit or alter actions, but only when the view has the
 * matching action enabled.
 */
package au.com.bravitro.trademax.client.widget.orders.operworking.claimed;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.AuthoriserTradingContext;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.OperatorTradingContext;
import au.com.bravitro.trademax.client.service.OrderAllocationsContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.allocations.OrderAllocationsPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenterFactory;
import au.com.bravitro.trademax.client.widget.orders.AbstractOrdersTabPresenter;
import au.com.bravitro.trademax.client.widget.orders.AcceptAndWorkThenSubmitOrderEvent;
import au.com.bravitro.trademax.client.widget.orders.OperatorWorkingTickHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;
import au.com.bravitro.trademax.client.widget.orders.operworking.support.SelectClaimedOrderEvent;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.function.Predicate;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class OperatorWorkingClaimedOrdersPresenter extends
        AbstractOrdersTabPresenter<OperatorWorkingClaimedOrdersPresenter, OperatorWorkingClaimedOrdersView> {

    /**
     * Id of an order waiting to be selected when its row reaches the table; null means nothing is
     * pending. A new selection event replaces any earlier pending id.
     */
    private Integer orderIdToSelect;

    @Inject
    public OperatorWorkingClaimedOrdersPresenter(final OperatorWorkingClaimedOrdersView view,
            final Provider<AdviserTradingContext> adviserTradingContextProvider,
            final Provider<AuthoriserTradingContext> authoriserTradingContextProvider,
            final Provider<OperatorTradingContext> operatorTradingContextProvider,
            final TradingResultHelper tradingResultHelper, final PresenterFactory presenterFactory,
            final OrderPadPresenterFactory orderPadPresenterFactory, final OrdersData ordersData,
            final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider, final MarketData marketData,
            final AppContext appContext, final EventBus eventBus,
            final OperatorWorkingTickHelper operatorWorkingTickHelper,
            final Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider,
            final Provider<ClientContext> clientContextProvider, final Provider<MessageBox> messageBoxProvider,
            final Provider<OrderAllocationsContext> orderAllocationsContextProvider, final MessageBox messageBox) {
        super(view, adviserTradingContextProvider, authoriserTradingContextProvider, operatorTradingContextProvider,
                tradingResultHelper, presenterFactory, orderPadPresenterFactory, ordersData,
                backOfficeAccountContextProvider, marketData, appContext, eventBus, operatorWorkingTickHelper,
                orderAllocationsPresenterProvider, clientContextProvider, messageBoxProvider,
                orderAllocationsContextProvider, messageBox);
    }

    @Override
    public void start(final ViewDisplay viewDisplay) {
        super.start(viewDisplay);
        // Listening to the table's own items means a pending id is matched only against rows the
        // table actually holds.
        getView().getOrdersTable().getItems().addListener(selectListener);
        // Registration lets Guava's EventBus deliver SelectClaimedOrderEvent to the @Subscribe
        // method below.
        eventBus.register(this);
    }

    @Override
    public void onStop() {
        // Unregistering first stops new selection requests once the listener is gone. Guava throws
        // if this object was never registered, so onStop must follow start.
        eventBus.unregister(this);
        getView().getOrdersTable().getItems().removeListener(selectListener);
        super.onStop();
    }

    @Override
    protected ObservableList<OrderLite> getOrders() {
        return ordersData.getOperatorClaimedWorkingOrdersForTable();
    }

    @Override
    protected ObservableValue<Predicate<OrderLite>> filter() {
        // A new binding is made on each call. It depends on the two view toggles, so the predicate
        // is recomputed when either one flips.
        return new FilterBinding(getView().onlyChangedProperty(), getView().onlyDifferentToMarket());
    }

    @Override
    protected Integer getUserForMyOrderFilter(final OrderLite order) {
        // The my-orders filter matches on the user who claimed the order.
        return order.getClaimedByUserId();
    }

    private final ListChangeListener<Order> selectListener = new ListChangeListener<Order>() {
        @Override
        public void onChanged(final Change<? extends Order> change) {
            // only listen to events while the view is attached to the scene
            if (getView().asNode().getScene() == null) {
                return;
            }
            // With no pending id there is nothing to look for, so the change is not scanned at
            // all.
            if (orderIdToSelect != null) {
                Order toSelect = null;

                // Every sub-change must be stepped through with next before its added rows can be
                // read. A match in a later sub-change overwrites one found earlier.
                while (change.next()) {
                    if (change.wasAdded()) {
                        for (final Order order : change.getAddedSubList()) {
                            if (order.getId() == orderIdToSelect) {
                                toSelect = order;
                                break;
                            }
                        }
                    }
                }

                if (toSelect != null) {
                    // The row is selected before any submit, so the submit acts on the row the
                    // operator sees highlighted.
                    getView().getOrdersTable().getSelectionModel().select(toSelect);

                    if (getView().isSubmitLineEnabled()) {
                        instructionOperatorWorkingSubmitOrder(toSelect);
                    }
                    // The pending id is cleared only on a match; otherwise it stays and is checked
                    // again on later item changes.
                    orderIdToSelect = null;
                }
            }
        }
    };

    @Subscribe
    public void onSelectClaimedOrderEvent(final SelectClaimedOrderEvent event) {
        // A null order id finds nothing, leaves selected false, and so clears any pending id at
        // the last line.
        boolean selected = false;
        if (event.getOrderId() != null) {
            for (final Order order : getView().getOrdersTable().getItems()) {
                if (order.getId() == event.getOrderId()) {

                    getView().getOrdersTable().getSelectionModel().select(order);
                    if (getView().isSubmitLineEnabled()) {
                        instructionOperatorWorkingSubmitOrder(order);
                    }
                    selected = true;
                    break;
                }
            }
        }
        // Example: with id 42 not in the table, 42 becomes pending and the items listener selects
        // row 42 when it is added; if 42 was found here, nothing stays pending.
        orderIdToSelect = selected ? null : event.getOrderId();
    }

    @Override
    public void onOrderDoubleClicked(final Order order) {
        final BigDecimal units = order.unitsProperty().getValue();
        final BigDecimal inMarket = order.unitsInMarketProperty().getValue();

        // A positive remainder means some units are not yet in the market, so the order is
        // submitted. Example: units 100 with 60 in market leaves 40 and submits; units 100 with
        // 100 in market leaves 0 and goes to the alter branch.
        if (units.subtract(inMarket).signum() > 0) {
            if (getView().isSubmitLineEnabled()) {
                instructionOperatorWorkingSubmitOrder(order);
            }
        } else {
            if (getView().isAlterLineEnabled()) {
                MarketOrder activeMarketOrder = null;
                // Counts the market orders now on market; alter opens only when exactly one is on
                // market, so with two or more on market the double-click does nothing.
                int active = 0;
                for (final MarketOrder marketOrder : order.marketOrdersProperty()) {
                    if (marketOrder.isOnMarket()) {
                        activeMarketOrder = marketOrder;
                        active++;
                    }
                }
                if (activeMarketOrder != null && active == 1) {
                    instructionOperatorWorkingAlterOrderLine(activeMarketOrder);
                }
            }
        }
    }

    @Override
    public void onMarketOrderDoubleClicked(final Order order, final MarketOrder marketOrder) {
        // Here the clicked market order is named directly, so no count of on-market lines is
        // needed.
        if (getView().isAlterLineEnabled()) {
            instructionOperatorWorkingAlterOrderLine(marketOrder);
        }
    }

    public void onAcceptAndWorkThenSubmitEvent(final AcceptAndWorkThenSubmitOrderEvent event) {
        // The order is looked up in OrdersData by id, not in the table, and is submitted without
        // checking whether submit is enabled; an id that is not found is ignored.
        final OrderLite order = ordersData.getOrderById(event.getOrderId());
        if (order != null) {
            instructionOperatorWorkingSubmitOrder(order.getOrder());
        }
    }

    /**
     * An ObjectBinding that becomes invalid when either toggle changes and, when read again,
     * builds a new predicate from the toggles' values at that moment.
     */
    static class FilterBinding extends ObjectBinding<Predicate<OrderLite>> {

        private ObservableBooleanValue onlyChanged;
        private ObservableBooleanValue onlyDifferentToMarket;

        public FilterBinding(final ObservableBooleanValue onlyChanged,
                final ObservableBooleanValue onlyDifferentToMarket) {
            this.onlyChanged = onlyChanged;
            this.onlyDifferentToMarket = onlyDifferentToMarket;

            bind(this.onlyChanged);
            bind(this.onlyDifferentToMarket);
        }

        @Override
        public void dispose() {
            // Unbinding stops the binding from listening to the view toggles, so a discarded
            // binding is no longer updated by them.
            super.dispose();

            unbind(this.onlyChanged);
            unbind(this.onlyDifferentToMarket);
        }

        @Override
        protected Predicate<OrderLite> computeValue() {
            // Both toggles are read once here. A predicate handed out earlier keeps the old
            // values, and only a recompute gives a predicate that follows later toggles.
            final boolean onlyChanged = this.onlyChanged.get();
            final boolean onlyDifferentToMarket = this.onlyDifferentToMarket.get();

            return new Predicate<OrderLite>() {
                @Override
                public boolean test(final OrderLite order) {
                    // With both toggles off every order passes. Each toggle that is on only
                    // narrows the list, and with both on an order must pass both tests.
                    if (onlyChanged && !isChanged(order)) {
                        return false;
                    }
                    if (onlyDifferentToMarket && !isDifferentToMarket(order)) {
                        return false;
                    }
                    return true;
                }

                private Boolean isChanged(final OrderLite order) {
                    // An order counts as changed when it is flagged as needing operator attention.
                    return order.isRequiresOperatorAttention();
                }

                private boolean isDifferentToMarket(final OrderLite order) {
                    BigDecimal orderPrice = order.getPrice();
                    // An order with no price always counts as different to market, so it stays
                    // visible under that filter.
                    if (orderPrice == null) {
                        return true;
                    }
                    final BigDecimal orderUnfilledUnits = order.getUnfilledUnits();
                    final BigDecimal unitsInMarket = order.getUnitsInMarket();

                    // Prices are compared only when every unfilled unit is in the market.
                    // compareTo ignores scale, so 10.0 and 10.00 count as equal. Example: 100
                    // unfilled with 40 in market is not equal and falls through to return true.
                    if (unitsInMarket.compareTo(orderUnfilledUnits) == 0) {
                        if (order.getLegs().size() == 1) {
                            final BigDecimal averageInMarketPrice = order.getAveragePriceInMarket();
                            if (averageInMarketPrice.compareTo(orderPrice) != 0) {
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            // Multi-leg orders compare against the combined
                            // in-market price.
                            final BigDecimal averageInMarketPrice = order.getInMarketTMCPrice();
                            final Order.TransactionType orderTransactionType = order.getTransactionType();
                            // Negate the order price for debit orders.
                            if (orderTransactionType == Order.TransactionType.DEBIT) {
                                // negate returns a new value and leaves the order alone. Example:
                                // a debit order priced 1.50 matches only a combined in-market
                                // price of -1.50.
                                orderPrice = orderPrice.negate();
                            }
                            if (averageInMarketPrice.compareTo(orderPrice) != 0) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                    // Reached when the units in market differ from the unfilled units, which
                    // counts as different to market.
                    return true;
                }
            };
        }
    }
}
