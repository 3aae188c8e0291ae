/*
 * Combines a claimed-orders pane and an unclaimed-orders pane into one view, and publishes live
 * counts of two OrdersData lists. start shows this presenter's view first, then starts each child
 * into one of the view's two displays, then binds the counts. onStop stops both children and
 * unbinds the counts before the superclass stops. The other methods pass widget-context saving and
 * restoring, the instrument-type and unsolicited filters, and accept-and-work events down to the
 * children, so callers need only hold this presenter.
 */
package au.com.bravitro.trademax.client.widget.orders.operworking;

import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.orders.AcceptAndWorkThenSubmitOrderEvent;
import au.com.bravitro.trademax.client.widget.orders.InstrumentTypeFilterType;
import au.com.bravitro.trademax.client.widget.orders.OrdersPresenterChild;
import au.com.bravitro.trademax.client.widget.orders.UnsolicitedFilterType;
import au.com.bravitro.trademax.client.widget.orders.operworking.claimed.OperatorWorkingClaimedOrdersPresenter;
import au.com.bravitro.trademax.client.widget.orders.operworking.claimed.OperatorWorkingClaimedOrdersView;
import au.com.bravitro.trademax.client.widget.orders.operworking.unclaimed.OperatorWorkingUnclaimedOrdersPresenter;
import au.com.bravitro.trademax.client.widget.orders.operworking.unclaimed.OperatorWorkingUnclaimedOrdersView;

import com.google.inject.Inject;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;

public class OperatorWorkingOrdersPresenterSLX extends AbstractFXPresenter<OperatorWorkingOrdersViewSLX> implements
        OrdersPresenterChild {

    private final OrdersData ordersData;

    private final OperatorWorkingUnclaimedOrdersPresenter unclaimedOrdersPresenter;

    private final OperatorWorkingClaimedOrdersPresenter claimedOrdersPresenter;

    /**
     * Tracks the size of the claimed working orders list kept for counting, which is a different
     * list from the one the claimed table shows.
     */
    private final IntegerProperty changedOrdersCount = new SimpleIntegerProperty();
    private final IntegerProperty unclaimedOrdersCount = new SimpleIntegerProperty();

    @Inject
    public OperatorWorkingOrdersPresenterSLX(final OperatorWorkingOrdersViewSLX view, final OrdersData ordersData,
            final OperatorWorkingUnclaimedOrdersPresenter unclaimedOrdersPresenter,
            final OperatorWorkingClaimedOrdersPresenter claimedOrdersPresenter) {
        super(view);
        this.ordersData = ordersData;
        this.unclaimedOrdersPresenter = unclaimedOrdersPresenter;
        this.claimedOrdersPresenter = claimedOrdersPresenter;
    }

    @Override
    public void start(final ViewDisplay viewDisplay) {
        viewDisplay.display(getView());

        // The claimed child starts first, and each display appends to the split pane, so the
        // claimed pane becomes the top item and the unclaimed pane the bottom; swapping these two
        // lines swaps the panes.
        claimedOrdersPresenter.start(getView().getClaimedViewDisplay());
        unclaimedOrdersPresenter.start(getView().getUnclaimedViewDisplay());

        // Bindings.size keeps each property equal to its list's current size as items are added or
        // removed. While bound, setting the property directly throws, so users of the getters may
        // read or bind to it but not set it.
        changedOrdersCount.bind(Bindings.size(ordersData.getOperatorClaimedWorkingOrdersForCount()));
        unclaimedOrdersCount.bind(Bindings.size(ordersData.getOperatorUnclaimedWorkingOrders()));
    }

    @Override
    public void onStop() {
        claimedOrdersPresenter.onStop();
        unclaimedOrdersPresenter.onStop();
        // After unbind each property keeps the last count it had rather than returning to zero.
        changedOrdersCount.unbind();
        unclaimedOrdersCount.unbind();
        super.onStop();
    }

    @Override
    public void setActive(final boolean active) {
    }

    public IntegerProperty getChangedOrdersCount() {
        return changedOrdersCount;
    }

    public IntegerProperty getUnclaimedOrdersCount() {
        return unclaimedOrdersCount;
    }

    /**
     * Only the claimed pane receives this event; the unclaimed pane is not told about it.
     */
    public void onAcceptAndWorkThenSubmitEvent(final AcceptAndWorkThenSubmitOrderEvent event) {
        claimedOrdersPresenter.onAcceptAndWorkThenSubmitEvent(event);
    }

    /**
     * Both child views restore their own state from the one shared context, unclaimed first;
     * widgetContextWillSave below saves in the same order.
     */
    public void initWidgetContext(final WidgetContext widgetContext) {
        unclaimedOrdersPresenter.getView().initWidgetContext(widgetContext);
        claimedOrdersPresenter.getView().initWidgetContext(widgetContext);
    }

    public void widgetContextWillSave(final WidgetContext widgetContext) {
        unclaimedOrdersPresenter.getView().widgetContextWillSave(widgetContext);
        claimedOrdersPresenter.getView().widgetContextWillSave(widgetContext);
    }

    /**
     * Both children get the same observable, so one filter control narrows both panes at once;
     * bindUnsolicitedFilter does the same for the unsolicited filter.
     */
    public void bindInstrumentTypeFilter(final ObservableValue<InstrumentTypeFilterType> instrumentTypeFilter) {
        unclaimedOrdersPresenter.bindInstrumentTypeFilter(instrumentTypeFilter);
        claimedOrdersPresenter.bindInstrumentTypeFilter(instrumentTypeFilter);
    }

    public void bindUnsolicitedFilter(final ObservableValue<UnsolicitedFilterType> unsolicitedFilter) {
        unclaimedOrdersPresenter.bindUnsolicitedFilter(unsolicitedFilter);
        claimedOrdersPresenter.bindUnsolicitedFilter(unsolicitedFilter);
    }
}
