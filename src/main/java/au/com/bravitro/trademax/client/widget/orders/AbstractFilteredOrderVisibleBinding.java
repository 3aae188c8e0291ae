/*
 * Decides whether one order passes the filters set in an orders tab view, as a JavaFX boolean
 * binding that recomputes whenever the order's fields or the view's filter properties change. The
 * constructor registers each dependency and dispose unregisters the same set, so the two lists
 * must stay in step. computeValue applies the account, instrument, own-order, adviser and side
 * filters in turn and returns false at the first one that rejects the order. An unset filter lets
 * the order through. Subclasses reach the order, view and app context through protected members.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;

import javafx.beans.binding.BooleanBinding;

public abstract class AbstractFilteredOrderVisibleBinding extends BooleanBinding {

    /**
     * Held so that isOwnOrder can read the logged-in user's id.
     */
    protected final AppContext appContext;
    protected final Order order;
    protected final AbstractOrdersTabView<?, ?> view;

    protected AbstractFilteredOrderVisibleBinding(Order order, AbstractOrdersTabView<?, ?> view,
            AppContext appContext) {
        this.appContext = appContext;
        this.order = order;
        this.view = view;

        // Any property read in computeValue must be listed here, or a change to it would not
        // invalidate the cached value and the order's visibility would go stale.
        bind(order.orderStatusTypeProperty(), order.orderStyleTypeProperty(), order.orderSideProperty(),
                order.accountNumberProperty(), order.legsProperty(), order.bulkOrderProperty(),
                order.allocationStatusProperty(), view.sideProperty(), view.accountFilterProperty(),
                view.instrumentCriterionProperty(), view.onlyMyOrdersFlagProperty());
        // The adviser criterion property is null for views whose layout has no adviser field, so
        // it is bound only when present.
        if (view.adviserCriterionProperty() != null) {
            bind(view.adviserCriterionProperty());
        }
    }

    @Override
    public void dispose() {
        // Mirrors the constructor's bind calls; a property left out here would stay attached to
        // this binding after disposal.
        unbind(order.orderStatusTypeProperty(), order.orderStyleTypeProperty(), order.orderSideProperty(),
                order.accountNumberProperty(), order.legsProperty(), order.bulkOrderProperty(),
                order.allocationStatusProperty(), view.sideProperty(), view.accountFilterProperty(),
                view.instrumentCriterionProperty(), view.onlyMyOrdersFlagProperty());
        if (view.adviserCriterionProperty() != null) {
            unbind(view.adviserCriterionProperty());
        }
    }

    @Override
    protected boolean computeValue() {
        AccountProxy accountFilter = view.accountFilterProperty().get();
        // An account filter whose id is null counts as no filter; otherwise the order's account id
        // must equal the filter's, and an order with a null account id fails.
        if (accountFilter != null && accountFilter.getAccountId() != null
                && !accountFilter.getAccountId().equals(order.getAccountIdProxy())) {
            return false;
        }

        InstrumentSearchResultProxy instrumentFilter = view.instrumentCriterionProperty().get();
        // The order matches if any of its legs trades the chosen instrument, so an order with no
        // legs is hidden whenever an instrument filter is set.
        if (instrumentFilter != null
                && !containsInstrument(order, InstrumentId.forId(instrumentFilter.getInstrumentId()))) {
            return false;
        }

        if (view.onlyMyOrdersFlagProperty().get() && !isOwnOrder()) {
            return false;
        }

        // With an adviser filter set, an order that has no adviser code is always hidden; a filter
        // proxy whose code id is null also hides every order.
        if (view.adviserCriterionProperty() != null && view.adviserCriterionProperty().get() != null) {
            AdviserCodeIdProxy filterAdviserCodeId = view.adviserCriterionProperty().get().getAdviserCodeId();
            AdviserCodeIdProxy orderAdviserCodeId = order.getAdviserCodeIdProxy();
            if (orderAdviserCodeId == null || !orderAdviserCodeId.equals(filterAdviserCodeId)) {
                return false;
            }
        }

        Order.SideType filterSide = view.sideProperty().getValue();
        // A null side is the 'All' entry of the view's side choice box, so it skips this check.
        if (filterSide != null) {
            if (filterSide != order.orderSideProperty().getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calling equals on the app user's id means an order whose user id is null is simply not the
     * user's own.
     */
    protected boolean isOwnOrder() {
        return appContext.getUserId().getId().equals(order.userIdProperty().getValue());
    }

    protected Order getOrder() {
        return order;
    }

    /**
     * Stops at the first leg whose instrument id equals the filter's, e.g. legs A and B with
     * filter B return true on the second pass.
     */
    private boolean containsInstrument(Order order, InstrumentId instrumentId) {
        for (OrderLeg orderLeg : order.legsProperty()) {
            if (orderLeg.getInstrumentId().equals(instrumentId)) {
                return true;
            }
        }
        return false;
    }
}
