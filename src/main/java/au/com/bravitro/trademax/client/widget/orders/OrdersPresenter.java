/*
 * Coordinates a tabbed orders widget made of nine child presenters, one for each OrdersComponent
 * value, each owning one tab of OrdersView. On start it trims the set of enabled tabs using the
 * user's roles, permissions and application settings, then configures the view for that set and
 * binds each enabled tab's order count. A child presenter is started only the first time its tab
 * is activated, and a separate loaded set tracks which ones have been started. Widget-context,
 * context-menu and filter calls fan out to the enabled children, while stop reaches only the
 * loaded ones. ShowOrderEvents raised by the conditional-orders child on the event bus are
 * answered by finding and selecting the matching order in the open, completed or working tables.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.widget.HasWidgetContextMenu;
import au.com.bravitro.trademax.client.widget.TakesWidgetContextMenu;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.conditional.ConditionalOrdersPresenter;
import au.com.bravitro.trademax.client.widget.conditional.ShowOrderEvent;
import au.com.bravitro.trademax.client.widget.orders.completed.CompletedOrdersPresenter;
import au.com.bravitro.trademax.client.widget.orders.expiring.ExpiringOrdersPresenter;
import au.com.bravitro.trademax.client.widget.orders.manager.ManagerOrdersPresenter;
import au.com.bravitro.trademax.client.widget.orders.open.OpenOrdersPresenter;
import au.com.bravitro.trademax.client.widget.orders.operator.OperatorOrdersPresenter;
import au.com.bravitro.trademax.client.widget.orders.operworking.OperatorWorkingOrdersPresenterSLX;
import au.com.bravitro.trademax.client.widget.orders.unallocated.UnallocatedOrdersPresenter;
import au.com.bravitro.trademax.client.widget.orders.working.WorkingOrdersPresenter;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;

import org.apache.shiro.SecurityUtils;

/**
 * Implements TakesWidgetContextMenu so the hosting widget can hand it a context menu, which it
 * passes on to the enabled children.
 */
public class OrdersPresenter extends AbstractFXPresenter<OrdersView> implements TakesWidgetContextMenu {

    private final OpenOrdersPresenter openOrdersPresenter;
    private final CompletedOrdersPresenter completedOrdersPresenter;
    private final WorkingOrdersPresenter workingOrdersPresenter;
    private final OperatorOrdersPresenter operatorOrdersPresenter;
    private final ManagerOrdersPresenter managerOrdersPresenter;
    private final ExpiringOrdersPresenter expiringOrdersPresenter;
    private final UnallocatedOrdersPresenter unallocatedOrdersPresenter;
    private final OperatorWorkingOrdersPresenterSLX operatorWorkingOrdersPresenterSLX;
    private final ConditionalOrdersPresenter conditionalOrdersPresenter;
    private final AppContext appContext;

    private final EventBus eventBus;

    /**
     * Each value names one tab. The declaration order also fixes the iteration order of the
     * EnumSet below, and that order decides the default tab.
     */
    public enum OrdersComponent {
        OPEN, COMPLETE, WORKING, OPERATOR, MANAGER, EXPIRING, UNALLOCATED, OPERATOR_WORKING, CONDITIONAL
    }

    /**
     * Starts with every component. It is only narrowed by updateActiveComponents or replaced by a
     * single entry in showTab with hideOthers. Every doIfEnabled guard reads it, so changing it
     * changes which children receive later calls.
     */
    private final EnumSet<OrdersComponent> enabledComponents = EnumSet.allOf(OrdersComponent.class);

    /**
     * Holds the components whose child presenter has been started by initComponent. onStop uses
     * this set so that children never started are not stopped.
     */
    private final Set<OrdersComponent> loadedComponents = new HashSet<>();

    /**
     * Guice supplies the view, all nine child presenters, the application context and the shared
     * event bus. Nothing is started here.
     */
    @Inject
    public OrdersPresenter(
            OrdersView view,
            OpenOrdersPresenter openOrdersPresenter,
            CompletedOrdersPresenter completedOrdersPresenter,
            WorkingOrdersPresenter workingOrdersPresenter,
            OperatorOrdersPresenter operatorOrdersPresenter,
            ManagerOrdersPresenter managerOrdersPresenter,
            ExpiringOrdersPresenter expiringOrdersPresenter,
            UnallocatedOrdersPresenter unallocatedOrdersPresenter,
            OperatorWorkingOrdersPresenterSLX operatorWorkingOrdersPresenterSLX,
            ConditionalOrdersPresenter conditionalOrdersPresenter,
            AppContext appContext, EventBus eventBus) {
        super(view);
        this.appContext = appContext;
        this.openOrdersPresenter = openOrdersPresenter;
        this.completedOrdersPresenter = completedOrdersPresenter;
        this.workingOrdersPresenter = workingOrdersPresenter;
        this.operatorOrdersPresenter = operatorOrdersPresenter;
        this.managerOrdersPresenter = managerOrdersPresenter;
        this.expiringOrdersPresenter = expiringOrdersPresenter;
        this.unallocatedOrdersPresenter = unallocatedOrdersPresenter;
        this.operatorWorkingOrdersPresenterSLX = operatorWorkingOrdersPresenterSLX;
        this.conditionalOrdersPresenter = conditionalOrdersPresenter;
        this.eventBus = eventBus;
    }

    @Override
    public void start(final ViewDisplay viewDisplay) {
        // Must run before the view is configured and the counts are bound, since both read the
        // enabled set.
        updateActiveComponents();
        viewDisplay.display(getView());
        getView().configureForEnabledComponents(enabledComponents);
        // Each count is bound only for an enabled tab. These bindings run before any child is
        // started, so each one reads the child's count without that child having been started.
        doIfEnabled(OrdersComponent.OPEN, () -> getView().bindOpenOrdersCount(openOrdersPresenter.getOrdersCount()));
        doIfEnabled(OrdersComponent.COMPLETE, () -> getView().bindCompletedOrdersCount(completedOrdersPresenter.getOrdersCount()));
        doIfEnabled(OrdersComponent.WORKING, () -> getView().bindWorkingOrdersCount(workingOrdersPresenter.getOrdersCount()));
        doIfEnabled(OrdersComponent.OPERATOR, () -> getView().bindOperatorOrdersCount(operatorOrdersPresenter.getOrdersCount()));
        doIfEnabled(OrdersComponent.MANAGER, () -> getView().bindManagerOrdersCount(managerOrdersPresenter.getOrdersCount()));
        doIfEnabled(OrdersComponent.EXPIRING, () -> getView().bindExpiringOrdersCount(expiringOrdersPresenter.getOrdersCount()));
        doIfEnabled(OrdersComponent.UNALLOCATED, () -> getView().bindUnallocatedOrdersCount(unallocatedOrdersPresenter.getOrdersCount()));
        // The operator-working tab shows two counts, changed and unclaimed orders, rather than
        // one.
        doIfEnabled(OrdersComponent.OPERATOR_WORKING, () -> getView().bindOperatorWorkingOrdersSLXCount(
                operatorWorkingOrdersPresenterSLX.getChangedOrdersCount(), operatorWorkingOrdersPresenterSLX.getUnclaimedOrdersCount()));
        doIfEnabled(OrdersComponent.CONDITIONAL, () -> getView().bindConditionalOrdersCount(conditionalOrdersPresenter.getOrdersCount()));
        // Registering last means ShowOrderEvents are handled only once the view and count bindings
        // are in place.
        eventBus.register(this);
    }

    @Override
    public void onStop() {
        // Unregistering first stops event handling before the children are torn down.
        eventBus.unregister(this);
        // Only children started through initComponent are stopped, since a tab that was never
        // opened has nothing to stop.
        doIfLoaded(OrdersComponent.OPEN, openOrdersPresenter::onStop);
        doIfLoaded(OrdersComponent.COMPLETE, completedOrdersPresenter::onStop);
        doIfLoaded(OrdersComponent.WORKING, workingOrdersPresenter::onStop);
        doIfLoaded(OrdersComponent.OPERATOR, operatorOrdersPresenter::onStop);
        doIfLoaded(OrdersComponent.MANAGER, managerOrdersPresenter::onStop);
        doIfLoaded(OrdersComponent.EXPIRING, expiringOrdersPresenter::onStop);
        doIfLoaded(OrdersComponent.UNALLOCATED, unallocatedOrdersPresenter::onStop);
        doIfLoaded(OrdersComponent.OPERATOR_WORKING, operatorWorkingOrdersPresenterSLX::onStop);
        doIfLoaded(OrdersComponent.CONDITIONAL, conditionalOrdersPresenter::onStop);
        super.onStop();
    }

    /**
     * Passes the widget context to each enabled child's view, except for the operator-working
     * child, which takes it on its presenter directly. The same split appears in
     * widgetContextWillSave.
     */
    public void initWidgetContext(WidgetContext widgetContext) {
        doIfEnabled(OrdersComponent.OPEN, () -> openOrdersPresenter.getView().initWidgetContext(widgetContext));
        doIfEnabled(OrdersComponent.COMPLETE, () -> completedOrdersPresenter.getView().initWidgetContext(widgetContext));
        doIfEnabled(OrdersComponent.WORKING, () -> workingOrdersPresenter.getView().initWidgetContext(widgetContext));
        doIfEnabled(OrdersComponent.OPERATOR, () -> operatorOrdersPresenter.getView().initWidgetContext(widgetContext));
        doIfEnabled(OrdersComponent.MANAGER, () -> managerOrdersPresenter.getView().initWidgetContext(widgetContext));
        doIfEnabled(OrdersComponent.EXPIRING, () -> expiringOrdersPresenter.getView().initWidgetContext(widgetContext));
        doIfEnabled(OrdersComponent.UNALLOCATED, () -> unallocatedOrdersPresenter.getView().initWidgetContext(widgetContext));
        doIfEnabled(OrdersComponent.OPERATOR_WORKING, () -> operatorWorkingOrdersPresenterSLX.initWidgetContext(widgetContext));
        doIfEnabled(OrdersComponent.CONDITIONAL, () -> conditionalOrdersPresenter.getView().initWidgetContext(widgetContext));
    }

    /**
     * Lets each enabled child's view write its state into the widget context before it is saved. A
     * child removed from the enabled set, for instance by showTab with hideOthers, is skipped.
     */
    public void widgetContextWillSave(WidgetContext widgetContext) {
        doIfEnabled(OrdersComponent.OPEN, () -> openOrdersPresenter.getView().widgetContextWillSave(widgetContext));
        doIfEnabled(OrdersComponent.COMPLETE, () -> completedOrdersPresenter.getView().widgetContextWillSave(widgetContext));
        doIfEnabled(OrdersComponent.WORKING, () -> workingOrdersPresenter.getView().widgetContextWillSave(widgetContext));
        doIfEnabled(OrdersComponent.OPERATOR, () -> operatorOrdersPresenter.getView().widgetContextWillSave(widgetContext));
        doIfEnabled(OrdersComponent.MANAGER, () -> managerOrdersPresenter.getView().widgetContextWillSave(widgetContext));
        doIfEnabled(OrdersComponent.EXPIRING, () -> expiringOrdersPresenter.getView().widgetContextWillSave(widgetContext));
        doIfEnabled(OrdersComponent.UNALLOCATED, () -> unallocatedOrdersPresenter.getView().widgetContextWillSave(widgetContext));
        doIfEnabled(OrdersComponent.OPERATOR_WORKING, () -> operatorWorkingOrdersPresenterSLX.widgetContextWillSave(widgetContext));
        doIfEnabled(OrdersComponent.CONDITIONAL, () -> conditionalOrdersPresenter.getView().widgetContextWillSave(widgetContext));
    }

    /**
     * Only seven components receive the menu. OPERATOR_WORKING and CONDITIONAL are not passed it
     * even when enabled.
     */
    @Override
    public void setWidgetContextMenu(HasWidgetContextMenu hasWidgetContextMenu) {
        doIfEnabled(OrdersComponent.OPEN, () -> openOrdersPresenter.setWidgetContextMenu(hasWidgetContextMenu));
        doIfEnabled(OrdersComponent.COMPLETE, () -> completedOrdersPresenter.setWidgetContextMenu(hasWidgetContextMenu));
        doIfEnabled(OrdersComponent.WORKING, () -> workingOrdersPresenter.setWidgetContextMenu(hasWidgetContextMenu));
        doIfEnabled(OrdersComponent.OPERATOR, () -> operatorOrdersPresenter.setWidgetContextMenu(hasWidgetContextMenu));
        doIfEnabled(OrdersComponent.MANAGER, () -> managerOrdersPresenter.setWidgetContextMenu(hasWidgetContextMenu));
        doIfEnabled(OrdersComponent.EXPIRING, () -> expiringOrdersPresenter.setWidgetContextMenu(hasWidgetContextMenu));
        doIfEnabled(OrdersComponent.UNALLOCATED, () -> unallocatedOrdersPresenter.setWidgetContextMenu(hasWidgetContextMenu));
    }

    /**
     * Shares one observable filter value with the enabled children other than CONDITIONAL, which
     * is not bound to it. The same eight components receive the unsolicited filter in
     * bindUnsolicitedFilter.
     */
    public void bindInstrumentTypeFilter(ObservableValue<InstrumentTypeFilterType> instrumentTypeFilter) {
        doIfEnabled(OrdersComponent.OPEN, () -> openOrdersPresenter.bindInstrumentTypeFilter(instrumentTypeFilter));
        doIfEnabled(OrdersComponent.COMPLETE, () -> completedOrdersPresenter.bindInstrumentTypeFilter(instrumentTypeFilter));
        doIfEnabled(OrdersComponent.WORKING, () -> workingOrdersPresenter.bindInstrumentTypeFilter(instrumentTypeFilter));
        doIfEnabled(OrdersComponent.OPERATOR, () -> operatorOrdersPresenter.bindInstrumentTypeFilter(instrumentTypeFilter));
        doIfEnabled(OrdersComponent.MANAGER, () -> managerOrdersPresenter.bindInstrumentTypeFilter(instrumentTypeFilter));
        doIfEnabled(OrdersComponent.EXPIRING, () -> expiringOrdersPresenter.bindInstrumentTypeFilter(instrumentTypeFilter));
        doIfEnabled(OrdersComponent.UNALLOCATED, () -> unallocatedOrdersPresenter.bindInstrumentTypeFilter(instrumentTypeFilter));
        doIfEnabled(OrdersComponent.OPERATOR_WORKING, () -> operatorWorkingOrdersPresenterSLX.bindInstrumentTypeFilter(instrumentTypeFilter));
    }

    public void bindUnsolicitedFilter(ObservableValue<UnsolicitedFilterType> unsolicitedFilterType) {
        doIfEnabled(OrdersComponent.OPEN, () -> openOrdersPresenter.bindUnsolicitedFilter(unsolicitedFilterType));
        doIfEnabled(OrdersComponent.COMPLETE, () -> completedOrdersPresenter.bindUnsolicitedFilter(unsolicitedFilterType));
        doIfEnabled(OrdersComponent.WORKING, () -> workingOrdersPresenter.bindUnsolicitedFilter(unsolicitedFilterType));
        doIfEnabled(OrdersComponent.OPERATOR, () -> operatorOrdersPresenter.bindUnsolicitedFilter(unsolicitedFilterType));
        doIfEnabled(OrdersComponent.MANAGER, () -> managerOrdersPresenter.bindUnsolicitedFilter(unsolicitedFilterType));
        doIfEnabled(OrdersComponent.EXPIRING, () -> expiringOrdersPresenter.bindUnsolicitedFilter(unsolicitedFilterType));
        doIfEnabled(OrdersComponent.UNALLOCATED, () -> unallocatedOrdersPresenter.bindUnsolicitedFilter(unsolicitedFilterType));
        doIfEnabled(OrdersComponent.OPERATOR_WORKING, () -> operatorWorkingOrdersPresenterSLX.bindUnsolicitedFilter(unsolicitedFilterType));
    }

    /**
     * Removes the tabs the user may not see and never adds one back, so repeated calls can only
     * shrink the set. Example: an authoriser who is not an operator, holds both permissions and
     * has neither working style disabled keeps OPEN, COMPLETE, WORKING, MANAGER, EXPIRING,
     * UNALLOCATED and CONDITIONAL.
     */
    private void updateActiveComponents() {
        if (!appContext.isAuthoriser()) {
            enabledComponents.remove(OrdersComponent.MANAGER);
        }
        // The operator-working tab can be removed both here and by the setting checked below.
        // Removing an absent value from the EnumSet has no effect, so either condition alone hides
        // it.
        if (!appContext.isOperator()) {
            enabledComponents.remove(OrdersComponent.OPERATOR);
            enabledComponents.remove(OrdersComponent.OPERATOR_WORKING);
        }
        // Permission checks go through the current Shiro subject rather than the application
        // context.
        if (!SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_BULK_ORDER)) {
            enabledComponents.remove(OrdersComponent.UNALLOCATED);
        }
        if (appContext.isOrderStyleOperatorWorkingDisabled()) {
            enabledComponents.remove(OrdersComponent.OPERATOR_WORKING);
        }
        if (appContext.isOrderStyleAdviserWorkingDisabled()) {
            enabledComponents.remove(OrdersComponent.WORKING);
        }
        if (!SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_CONDITIONAL_ORDERS)) {
            enabledComponents.remove(OrdersComponent.CONDITIONAL);
        }
    }

    /**
     * Starts a child presenter into its tab's display at most once, because repeat calls return at
     * the contains check. The enabled set is not consulted here.
     */
    private void initComponent(final OrdersComponent ordersComponent) {
        if (loadedComponents.contains(ordersComponent)) {
            return;
        }
        switch (ordersComponent) {
            case OPEN:
                openOrdersPresenter.start(getView().getOpenOrdersDisplay());
                break;
            case COMPLETE:
                completedOrdersPresenter.start(getView().getCompletedOrdersDisplay());
                break;
            case WORKING:
                workingOrdersPresenter.start(getView().getWorkingOrdersDisplay());
                break;
            case OPERATOR:
                operatorOrdersPresenter.start(getView().getOperatorOrdersDisplay());
                break;
            case MANAGER:
                managerOrdersPresenter.start(getView().getManagerOrdersDisplay());
                break;
            case EXPIRING:
                expiringOrdersPresenter.start(getView().getExpiringOrdersDisplay());
                break;
            case UNALLOCATED:
                unallocatedOrdersPresenter.start(getView().getUnallocatedOrdersDisplay());
                break;
            case OPERATOR_WORKING:
                operatorWorkingOrdersPresenterSLX.start(getView().getOperatorWorkingOrdersDisplay());
                break;
            case CONDITIONAL:
                conditionalOrdersPresenter.start(getView().getConditionalOrdersDisplay());
                break;
        }
        // The component is marked only after start returns. If start throws, the component stays
        // unloaded and a later activation will try to start it again.
        loadedComponents.add(ordersComponent);
    }

    /**
     * Called when a tab is shown or hidden. The first activation of a component starts its child,
     * and every call then passes the active flag on. Example: a first call with (OPEN, true)
     * starts the open-orders child and sets it active, while a later (OPEN, false) skips the start
     * and only deactivates it.
     */
    @Span
    public void componentActivated(OrdersComponent ordersComponent, boolean active) {
        initComponent(ordersComponent);
        switch (ordersComponent) {
            case OPEN:
                openOrdersPresenter.setActive(active);
                break;
            case COMPLETE:
                completedOrdersPresenter.setActive(active);
                break;
            case WORKING:
                workingOrdersPresenter.setActive(active);
                break;
            case OPERATOR:
                operatorOrdersPresenter.setActive(active);
                break;
            case MANAGER:
                managerOrdersPresenter.setActive(active);
                break;
            case EXPIRING:
                expiringOrdersPresenter.setActive(active);
                break;
            case UNALLOCATED:
                unallocatedOrdersPresenter.setActive(active);
                break;
            case OPERATOR_WORKING:
                operatorWorkingOrdersPresenterSLX.setActive(active);
                break;
            case CONDITIONAL:
                conditionalOrdersPresenter.setActive(active);
        }
    }

    /**
     * Shared guard for all the fan-out calls. It reads the enabled set at call time, not the set
     * as it was at start.
     */
    private void doIfEnabled(OrdersComponent component, Runnable r) {
        if (enabledComponents.contains(component)) {
            r.run();
        }
    }

    /**
     * Same guard against the loaded set, used by onStop.
     */
    private void doIfLoaded(OrdersComponent component, Runnable r) {
        if (loadedComponents.contains(component)) {
            r.run();
        }
    }

    /**
     * With hideOthers true, the manager tab becomes the only enabled one. With false, it is just
     * brought to the front.
     */
    public void showManagerTab(boolean hideOthers) {
        showTab(OrdersComponent.MANAGER, hideOthers);
    }

    public void showOperatorTab(boolean hideOthers) {
        showTab(OrdersComponent.OPERATOR, hideOthers);
    }

    public void showOperatorWorkingSLXTab(boolean hideOthers) {
        showTab(OrdersComponent.OPERATOR_WORKING, hideOthers);
    }

    /**
     * EnumSet iterates in declaration order, so this activates the first enabled component: OPEN
     * if present, otherwise the next enabled one, such as COMPLETE. If the set is empty, nothing
     * happens. Unlike showTab, it goes through componentActivated, so the child is started and set
     * active.
     */
    public void showDefaultTab() {
        enabledComponents.stream().findFirst().ifPresent(component -> componentActivated(component, true));
    }

    /**
     * This method is not a bus subscriber, so it runs only when called directly. It brings the
     * operator-working tab forward without narrowing the enabled set, then hands the event to that
     * child.
     */
    public void onAcceptAndWorkThenSubmitEvent(AcceptAndWorkThenSubmitOrderEvent event) {
        showOperatorWorkingSLXTab(false);
        operatorWorkingOrdersPresenterSLX.onAcceptAndWorkThenSubmitEvent(event);
    }

    /**
     * Reacts only to events whose source is the conditional-orders presenter instance, compared by
     * reference. Events from any other source are ignored.
     */
    @Subscribe
    public void onShowOrderEvent(ShowOrderEvent event) {
        if (event.getSource() == conditionalOrdersPresenter) {
            // Searches open orders first, then completed, then working. The first table holding
            // the order id wins, and the later tables are not searched.
            if (!selectOrder(event, openOrdersPresenter.getView().getOrdersTable(), OrdersComponent.OPEN)) {
                if (!selectOrder(event, completedOrdersPresenter.getView().getOrdersTable(), OrdersComponent.COMPLETE)) {
                    // Otherwise look for the order in the working orders view.
                    if (!appContext.isOrderStyleAdviserWorkingDisabled()) {
                        // The working table is searched only when adviser-style working is not
                        // disabled, the same setting that removes the WORKING tab in
                        // updateActiveComponents.
                        selectCombinedOrder(event, workingOrdersPresenter.getView().getOrdersTable(), OrdersComponent.WORKING);
                    }
                }
            }
        }
    }

    /**
     * Scans the table's current items in order and selects the first whose id matches, switching
     * the view to that tab first. Returns false for an empty table or when nothing matches.
     */
    private boolean selectOrder(ShowOrderEvent event, TableView<Order> ordersTable, OrdersComponent ordersComponent) {
        for (Order order : ordersTable.getItems()) {
            if (order.getId() == event.getOrderId()) {
                getView().showTab(ordersComponent);
                ordersTable.getSelectionModel().select(order);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the root's direct children, not at deeper tree levels. Nodes with no pair, or
     * whose pair is a market order, are skipped before the id is compared. A null root returns
     * false.
     */
    private boolean selectCombinedOrder(ShowOrderEvent event, TreeTableView<WorkingOrdersPresenter.TreeNode> ordersTable, OrdersComponent ordersComponent) {
        TreeItem<WorkingOrdersPresenter.TreeNode> root = ordersTable.getRoot();
        if (root != null) {
            for (TreeItem<WorkingOrdersPresenter.TreeNode> item : root.getChildren()) {
                WorkingOrdersPresenter.TreeNode node = item.getValue();
                WorkingOrdersPresenter.Pair pair = node.getPair();
                if ((pair != null) && !pair.isMarketOrder()) {
                    if (pair.getOrder().getId() == event.getOrderId()) {
                        getView().showTab(ordersComponent);
                        ordersTable.getSelectionModel().select(item);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With hideOthers true, the enabled set becomes exactly this one component, even if
     * updateActiveComponents had removed it, and the view is reconfigured. From then on, every
     * doIfEnabled call reaches only this child. Example: showOperatorTab(true) leaves only
     * OPERATOR enabled, so a later initWidgetContext passes the context to the operator child
     * alone.
     */
    private void showTab(final OrdersComponent ordersComponent, boolean hideOthers) {
        if (hideOthers) {
            enabledComponents.clear();
            enabledComponents.add(ordersComponent);
            getView().configureForEnabledComponents(enabledComponents);
        }
        // The view switches tabs in both cases. This method does not call componentActivated
        // itself.
        getView().showTab(ordersComponent);
    }
}
