/*
 * Presents one tab of trading orders as a filtered, sorted and paged table, and turns user actions
 * into order-pad dialogs or calls to the trading contexts. Orders from the subclass's getOrders()
 * pass through a chain of lists: filtered, then sorted, then paged, then mapped from OrderLite to
 * Order for the table. The filter is rebuilt by FilterBinding whenever a view criterion or filter
 * property changes. The sort order is rebuilt by ComparatorBinding whenever the table's sort
 * columns change. The constructor builds only the filtered list and the count; start() must run
 * before paging or table use, and onStop() tears the chain down and nulls it. Claim, lock and
 * unlock actions share one pattern: the server returns the holding user, and a different user
 * leads to an offer to override.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OperatorConvertWorkingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.jfx.FilteredTransformList;
import au.com.bravitro.trademax.client.jfx.PagingTransformList;
import au.com.bravitro.trademax.client.jfx.SortedTransformList;
import au.com.bravitro.trademax.client.jfx.TypeTransformList;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderInstruction;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.AuthoriserTradingContext;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.OperatorTradingContext;
import au.com.bravitro.trademax.client.service.OrderAllocationsContext;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.widget.HasWidgetContextMenu;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.TakesWidgetContextMenu;
import au.com.bravitro.trademax.client.widget.allocations.OrderAllocationsPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orders.audit.OrderAuditLogPresenter;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.apache.shiro.SecurityUtils;

/**
 * P and V refer to each other so that a subclass presenter and its view get each other's concrete
 * types; the class also serves as the widget context menu receiver and as a child of the orders
 * presenter.
 */
public abstract class AbstractOrdersTabPresenter <P extends AbstractOrdersTabPresenter<P, V>, V extends OrdersTabView<P, V> >
        extends AbstractFXPresenter<V> implements TakesWidgetContextMenu, OrdersPresenterChild {

    /**
     * Context providers are asked for an instance at each use rather than holding one, so each
     * request is made on whatever instance the provider yields at that moment.
     */
    protected final Provider<AdviserTradingContext> adviserTradingContextProvider;
    protected final Provider<AuthoriserTradingContext> authoriserTradingContextProvider;
    protected final Provider<OperatorTradingContext> operatorTradingContextProvider;
    protected final TradingResultHelper tradingResultHelper;
    protected final PresenterFactory presenterFactory;
    protected final OrderPadPresenterFactory orderPadPresenterFactory;
    protected final MarketData marketData;
    protected final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
    protected final AppContext appContext;
    protected final EventBus eventBus;
    protected final OperatorWorkingTickHelper operatorWorkingTickHelper;
    protected final Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider;
    protected final OrdersData ordersData;
    protected final Provider<ClientContext> clientContextProvider;

    /**
     * Set only through bindInstrumentTypeFilter and bindUnsolicitedFilter; FilterBinding listens
     * to both, so binding a new source re-filters the table at once. A null unsolicited filter
     * hides unsolicited orders.
     */
    protected final Property<InstrumentTypeFilterType> instrumentTypeFilterProperty = new SimpleObjectProperty<>();
    protected final Property<UnsolicitedFilterType> unsolicitedFilterProperty = new SimpleObjectProperty<>();

    /**
     * The list chain: filteredOrders is built in the constructor; sortedOrders, pagedOrders and
     * transformedOrders are built in start(). All four are set to null in onStop(), so they are
     * only usable between start and stop.
     */
    protected FilteredTransformList<OrderLite> filteredOrders;
    protected SortedTransformList<OrderLite> sortedOrders;
    protected PagingTransformList<OrderLite> pagedOrders;
    protected TypeTransformList<Order, OrderLite> transformedOrders;
    /**
     * Bound to the size of the filtered list, so it counts every order that passes the filter
     * across all pages, not only the rows on the current page.
     */
    protected final IntegerProperty ordersCount = new SimpleIntegerProperty();
    /**
     * Starting page size and page index; start() reads them once when it creates the paging list.
     * For example, with 250 filtered orders and size 100, page 0 shows orders 1 to 100.
     */
    protected final IntegerProperty pageSize = new SimpleIntegerProperty(100);
    protected final IntegerProperty page = new SimpleIntegerProperty(0);

    /**
     * Computed once in the constructor from the current security subject; later permission changes
     * are not reflected while this presenter lives.
     */
    private final SimpleBooleanProperty notOrderEntryPermitted = new SimpleBooleanProperty();
    /**
     * Read once from AppContext; when false, the operator submit, accept and reject actions
     * require the order to carry a lock holder first.
     */
    private final boolean isMandatoryOrderLockingDisabled;

    /**
     * Holds the visible-columns menu item while the tab is active, so that
     * uninstallContextMenuItems removes exactly the item it added.
     */
    private MenuItem visibleColumnsMenu;
    /**
     * Supplied through setWidgetContextMenu; it must be set before setActive is called, because
     * both install and uninstall read its context menu without a null check.
     */
    private HasWidgetContextMenu hasWidgetContextMenu;

    protected final Provider<MessageBox> messageBoxProvider;
    protected final Provider<OrderAllocationsContext> orderAllocationsContextProvider;

    /**
     * Unlike messageBoxProvider, this single injected instance is used only by
     * discardOrderAllocations.
     */
    protected final MessageBox messageBox;

    /**
     * Subclass overrides of getOrders() and filter() run from here, before the subclass
     * constructor body, so those overrides must not depend on fields the subclass sets in its own
     * constructor.
     */
    public AbstractOrdersTabPresenter(final V view,
                                      Provider<AdviserTradingContext> adviserTradingContextProvider,
                                      Provider<AuthoriserTradingContext> authoriserTradingContextProvider,
                                      Provider<OperatorTradingContext> operatorTradingContextProvider,
                                      TradingResultHelper tradingResultHelper,
                                      PresenterFactory presenterFactory,
                                      OrderPadPresenterFactory orderPadPresenterFactory,
                                      OrdersData ordersData,
                                      Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
                                      MarketData marketData,
                                      AppContext appContext,
                                      EventBus eventBus,
                                      OperatorWorkingTickHelper operatorWorkingTickHelper,
                                      Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider,
                                      final Provider<ClientContext> clientContextProvider,
                                      final Provider<MessageBox> messageBoxProvider,
                                      final Provider<OrderAllocationsContext> orderAllocationsContextProvider,
                                      final MessageBox messageBox) {
        super(view);

        this.adviserTradingContextProvider = adviserTradingContextProvider;
        this.authoriserTradingContextProvider = authoriserTradingContextProvider;
        this.operatorTradingContextProvider = operatorTradingContextProvider;
        this.tradingResultHelper = tradingResultHelper;
        this.presenterFactory = presenterFactory;
        this.orderPadPresenterFactory = orderPadPresenterFactory;
        this.ordersData = ordersData;
        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
        this.marketData = marketData;
        this.appContext = appContext;
        this.eventBus = eventBus;
        this.operatorWorkingTickHelper = operatorWorkingTickHelper;
        this.orderAllocationsPresenterProvider = orderAllocationsPresenterProvider;
        this.clientContextProvider = clientContextProvider;

        this.messageBoxProvider = messageBoxProvider;
        this.orderAllocationsContextProvider = orderAllocationsContextProvider;
        this.messageBox = messageBox;

        // Stored negated so the view can bind disable states directly to it: true means the user
        // lacks order-entry permission.
        this.notOrderEntryPermitted.set(!SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY));
        // Only the filtered stage is built here so that ordersCount can be bound immediately; the
        // sorted and paged stages need the table's sort order and are built in start().
        this.filteredOrders = getFilteredOrders(getOrders());
        this.isMandatoryOrderLockingDisabled = appContext.isOrderStyleMandatoryOrderLockingDisabled();

        // Create the 'ordersCount' property bindings
        ordersCount.bind(Bindings.size(filteredOrders));

        // Returning true without reordering leaves the items untouched, while header clicks still
        // update the table's sort order list and column sort types, which ComparatorBinding
        // watches to re-sort the source lists.
        TableView<Order> ordersTable = view.getOrdersTable();
        ordersTable.setSortPolicy((TableView<Order> table) -> {
            // The table does not sort itself; sorting is performed by the comparator binding on each
            // sort order property change
            return true;
        });
    }

    /**
     * On activation the current selection is re-published, so linked instrument widgets follow
     * this tab, and the column menu is added; on deactivation the menu is removed so that another
     * tab's items are not mixed in.
     */
    @Override
    public void setActive(boolean active) {
        if (active) {
            V view = getView();
            ReadOnlyProperty<Order> selectedOrderProperty = view.selectedOrderProperty();
            onSelectedOrderChanged(selectedOrderProperty.getValue());
            installContextMenuItems();
        } else {
            uninstallContextMenuItems();
        }
    }

    /**
     * Adds a column-visibility submenu only when the table is a ConfigurableTableView; other table
     * types get no item and visibleColumnsMenu stays as it was.
     */
    public void installContextMenuItems() {
        // Provide access to select the visible columns
        ContextMenu contextMenu = hasWidgetContextMenu.getContextMenu();
        TableView ordersTable = ((OrdersTabView)getView()).getOrdersTable();
        // Raw casts are used because the view's generic table type is TableView<Order>, while the
        // configurable menu API works on the raw type.
        if(ordersTable instanceof ConfigurableTableView) {
            ConfigurableTableView configurableTableView = (ConfigurableTableView) ordersTable;
            visibleColumnsMenu = configurableTableView.getVisibleColumnsMenu(contextMenu);
            contextMenu.getItems().add(visibleColumnsMenu);
        }
    }

    /**
     * Safe to call repeatedly: once the item is removed the field is cleared, so a second call
     * finds null and does nothing.
     */
    private void uninstallContextMenuItems() {
        ContextMenu contextMenu = hasWidgetContextMenu.getContextMenu();
        if (visibleColumnsMenu != null) {
            contextMenu.getItems().remove(visibleColumnsMenu);
            visibleColumnsMenu = null;
        }
    }

    /**
     * Source of all orders for this tab; subclasses decide which orders belong here. It is called
     * once, from the constructor.
     */
    protected abstract ObservableList<OrderLite> getOrders();

    /**
     * Default extra predicate that passes every order; subclasses can return an observable
     * predicate, and FilterBinding re-filters when its value changes.
     */
    protected ObservableValue<Predicate<OrderLite>> filter() {
        return new ReadOnlyObjectWrapper<>((OrderLite order) -> true);
    }

    /**
     * The filter binding is evaluated once to give the list its first predicate, then bound, so
     * later criterion changes replace the predicate without rebuilding the list.
     */
    protected FilteredTransformList<OrderLite> getFilteredOrders(ObservableList<OrderLite> orders) {
        FilterBinding filterBinding = new FilterBinding(filter());
        FilteredTransformList<OrderLite> filteredOrders = new FilteredTransformList<>(orders, OrderLite.ID_COMPARATOR, filterBinding.get());
        filteredOrders.predicateProperty().bind(filterBinding);
        return filteredOrders;
    }

    /**
     * Builds the sort stage over the given list, driven by the table's sort columns through a
     * ComparatorBinding; the first comparator is taken eagerly and later ones arrive through the
     * binding.
     */
    protected SortedTransformList<OrderLite> getFilteredSortedOrders(ObservableList<OrderLite> filteredOrders, ObservableList<TableColumn<Order, ?>> sortOrder) {
        ComparatorBinding comparatorBinding = new ComparatorBinding(sortOrder);
        SortedTransformList<OrderLite> sortedFilteredOrders = new SortedTransformList<>(filteredOrders, comparatorBinding.getValue());
        sortedFilteredOrders.comparatorProperty().bind(comparatorBinding);
        return sortedFilteredOrders;
    }

    // ------------------------------------------------------------------------
    //  Presenter implementation
    // ------------------------------------------------------------------------

    @Override
    public void start(ViewDisplay viewDisplay) {
        // The view is displayed and started before the list chain is built, so the view's table
        // and paging controls exist when they are bound below.
        V view = getView();
        viewDisplay.display(view);
        view.onStart();

        TableView<Order> ordersTable = view.getOrdersTable();

        // Chain order matters: filtering before sorting keeps sorting to visible orders only, and
        // sorting before paging makes each page a slice of the sorted result.
        SortedTransformList<OrderLite> filteredSortedOrders = getFilteredSortedOrders(filteredOrders, ordersTable.getSortOrder());

        // Page index and size are copied as plain values, so later changes to the page and
        // pageSize properties do not move this list; navigation goes through firstPage,
        // previousPage, nextPage and lastPage.
        PagingTransformList<OrderLite> pagedSortedFilteredOrders = new PagingTransformList<>(filteredSortedOrders, page.get(), pageSize.get());

        // Maps each OrderLite on the current page to its Order, since the table columns are typed
        // on Order.
        TypeTransformList<Order, OrderLite> typeTransformList = new TypeTransformList<>(pagedSortedFilteredOrders, OrderLite::getOrder);

        pagedSortedFilteredOrders.pageProperty().unbindBidirectional(page);
        pagedSortedFilteredOrders.pageSizeProperty().unbindBidirectional(pageSize);

        // Each navigation button is disabled when the paging list reports that no such page
        // exists, for example previous on page 0.
        view.firstPageDisabledProperty().bind(Bindings.not(pagedSortedFilteredOrders.hasFirstPageProperty()));
        view.previousPageDisabledProperty().bind(Bindings.not(pagedSortedFilteredOrders.hasPreviousPageProperty()));
        view.nextPageDisabledProperty().bind(Bindings.not(pagedSortedFilteredOrders.hasNextPageProperty()));
        view.lastPageDisabledProperty().bind(Bindings.not(pagedSortedFilteredOrders.hasLastPageProperty()));
        view.pageDescriptionProperty().bind(pagedSortedFilteredOrders.pageDescriptionProperty());

        // Save the sort order before replacing the items
        List<TableColumn<Order, ?>> sortOrder = new ArrayList<>(ordersTable.getSortOrder());

        ordersTable.setItems(typeTransformList);

        // Restore the saved sort order
        ordersTable.getSortOrder().addAll(sortOrder);

        // Stored so that paging methods and onStop can reach each stage later.
        sortedOrders = filteredSortedOrders;
        pagedOrders = pagedSortedFilteredOrders;
        transformedOrders = typeTransformList;

        // Hook that runs after the table has its items but before the search categories are
        // installed.
        onViewDisplayed();

        ((OrdersTabView)getView()).setAccountSearch(new SuggestBoxSearchCategory<AccountProxy>("Accounts", new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider),15));
        ((OrdersTabView)getView()).setInstrumentSearch(new SuggestBoxSearchCategory<InstrumentSearchResultProxy>("Instruments", new InstrumentSearch(clientContextProvider),15));
        // The adviser search is added only when the view offers an adviser criterion; views
        // without one return null here, and FilterBinding skips it in the same way.
        if (((OrdersTabView)getView()).adviserCriterionProperty()!=null) {
            ((OrdersTabView)getView()).setAdviserSearch(new SuggestBoxSearchCategory<AdviserCodeProxy>("Advisers", new AdviserCodeSuggestBoxSearch(clientContextProvider),15));
        }
    }

    /**
     * Tears down in reverse: bindings are released first so that no listener fires into lists that
     * are being disposed, then the table items are disposed, then the view is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        V view = getView();

        // Unbind and dispose what we can as early as possible
        pagedOrders.pageProperty().unbindBidirectional(page);
        pagedOrders.pageSizeProperty().unbindBidirectional(pageSize);
        // After this ordersCount keeps its last value; it is not re-bound if the presenter is
        // started again, because filteredOrders is nulled below.
        ordersCount.unbind();
        sortedOrders.comparatorProperty().unbind();
        filteredOrders.predicateProperty().unbind();

        view.firstPageDisabledProperty().unbind();
        view.previousPageDisabledProperty().unbind();
        view.nextPageDisabledProperty().unbind();
        view.lastPageDisabledProperty().unbind();
        view.pageDescriptionProperty().unbind();

        // The items are the TypeTransformList set in start; they are disposed only if that object
        // implements Disposable.
        ObservableList items = view.getOrdersTable().getItems();
        if (items instanceof Disposable) {
            ((Disposable)items).dispose();
        }

        view.onStop();

        // Clearing the references makes any later paging call fail fast instead of acting on a
        // disposed list.
        transformedOrders = null;
        pagedOrders = null;
        sortedOrders = null;
        filteredOrders = null;
    }

    protected void onViewDisplayed() {
    }

    /**
     * Opens an empty order pad for the given style, anchored to this tab's node.
     */
    public void newOrder(Order.OrderStyleType orderStyle) {
        orderPadPresenterFactory.getOrderPadPresenter().start(OrderPadParameters.newBuilder().orderStyle(orderStyle).build(),
                getView().asNode());
    }

    /**
     * Same as newOrder but uses the TMC pad presenter from the factory.
     */
    public void newTMCOrder(Order.OrderStyleType orderStyle) {
        orderPadPresenterFactory.getTMCOrderPadPresenter().start(OrderPadParameters.newBuilder().orderStyle(orderStyle).build(),
                getView().asNode());
    }

    /**
     * The leg count chooses the pad: exactly one leg uses the standard amend pad, and every other
     * count, including zero, uses the TMC amend pad. The same split is used by tick, clone, submit
     * and the working-order actions.
     */
    public void amendOrder(Order order) {
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getAmendOrderPadPresenter().start(order, getView().asNode());
        } else {
            orderPadPresenterFactory.getTMCAmendOrderPadPresenter().start(order, getView().asNode());
        }
    }

    /**
     * The boolean passed to the tick pad picks the direction: true here for up, false in
     * tickOrderDown.
     */
    public void tickOrderUp(Order order) {
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getTickOrderPadPresenter().start(order, true, getView().asNode());
        } else {
            orderPadPresenterFactory.getTMCTickOrderPadPresenter().start(order, true, getView().asNode());
        }
    }

    public void tickOrderDown(Order order) {
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getTickOrderPadPresenter().start(order, false, getView().asNode());
        } else {
            orderPadPresenterFactory.getTMCTickOrderPadPresenter().start(order, false, getView().asNode());
        }
    }

    /**
     * Single-order cancel uses one pad whatever the leg count.
     */
    public void cancelOrder(Order order) {
        orderPadPresenterFactory.getCancelOrderPadPresenter().start(order, getView().asNode());
    }

    /**
     * Passes the whole list to a multi-order cancel pad; the pad receives the list as given.
     */
    public void cancelOrders(List<Order> orders) {
        orderPadPresenterFactory.getCancelOrdersPadPresenter().start(orders, getView().asNode());
    }

    /**
     * Asks for confirmation first; only the "Cancel All Open Orders" button sends the request, and
     * "Exit" just closes the dialog. The request goes through the adviser trading context, not the
     * operator one.
     */
    public void cancelAllOrders() {
        MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Cancel All Open Orders").defaultButton().eventHandler(actionEvent -> {
            // One notification is posted when the request is sent and a second only on success; a
            // failed request shows no completion message here.
            eventBus.post(new ShowNotificationEvent("Cancel All Orders", "Cancelling all open orders"));
            adviserTradingContextProvider.get().
                    cancelAllOnMarketOrders().fire(new AbstractReceiver<List<TradingResultProxy>>() {
                @Override
                public void onSuccess(List<TradingResultProxy> response) {
                    eventBus.post(new ShowNotificationEvent("Cancel All Orders", "Cancelling all open orders completed"));
                }
            });
        }).build();
        MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Exit").cancelButton().build();

        messageBoxProvider.get().showMessage(getView().asNode(),
                "Cancel All Open Orders",
                "WARNING: This operation will cancel all accessible open orders. Are you sure you want to continue ?",
                okButton, cancelButton);
    }

    /**
     * Opens a new-order pad pre-filled from the existing order, choosing the standard or TMC pad
     * by leg count.
     */
    public void cloneOrder(Order order) {
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getOrderPadPresenter().start(order, getView().asNode());
        } else {
            orderPadPresenterFactory.getTMCOrderPadPresenter().start(order, getView().asNode());
        }
    }

    /**
     * The authorise request names both the current instruction and the order by their versioned
     * ids. The result goes to TradingResultHelper in AUTHORISER mode, which reports the outcome to
     * the user.
     */
    public void authoriseOrder(Order order, String authoriserComment) {
        final OrderInstruction currentInstruction = order.currentInstructionProperty().getValue();
        authoriserTradingContextProvider.get().
                authoriseOrder(currentInstruction.getVersionedEntityId(),
                        order.getVersionedEntityId(),
                        authoriserComment).fire(new AbstractReceiver<TradingResultProxy>() {
                    @Override
                    public void onSuccess(TradingResultProxy response) {
                        tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), response,
                                TradingResultHelper.Mode.AUTHORISER);
                    }
                });
    }

    /**
     * The success handler is empty, so nothing is shown after a rejection; any visible change must
     * come from the order data updating.
     */
    public void rejectOrder(Order order, String rejectReason) {
        final OrderInstruction currentInstruction = order.currentInstructionProperty().getValue();
        authoriserTradingContextProvider.get().
                reject(currentInstruction.getVersionedEntityId(),
                        order.getVersionedEntityId(),
                        rejectReason).fire(new AbstractReceiver<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                    }
                });
    }

    /**
     * When mandatory locking is on, an order with no lock holder is refused with a message and no
     * pad opens. The check only tests for a non-null holder, not that the holder is the current
     * user.
     */
    public void operatorSubmit(Order order) {
        if (!isMandatoryOrderLockingDisabled) {
            if (order.lockedByUserIdProperty().getValue() == null) {
                messageBoxProvider.get().showMessage(getView().asNode(),
                        "Submit Order",
                        "Order must be locked before it can be submitted.");
                return;
            }
        }

        // Locked or not-required orders then open the submit pad, standard or TMC by leg count.
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getSubmitOrderPadPresenter().start(order, getView().asNode());
        } else {
            orderPadPresenterFactory.getTMCSubmitOrderPadPresenter().start(order, getView().asNode());
        }
    }

    /**
     * Same lock precondition as operatorSubmit, then sends accept with the order's and the current
     * instruction's versioned ids and the operator comment.
     */
    public void operatorAccept(Order order, String operatorComment) {
        if (!isMandatoryOrderLockingDisabled) {
            if (order.lockedByUserIdProperty().getValue() == null) {
                messageBoxProvider.get().showMessage(getView().asNode(),
                        "Accept Order",
                        "Order must be locked before it can be accepted.");
                return;
            }
        }

        operatorTradingContextProvider.get().accept(
                order.getVersionedEntityId(),
                order.getCurrentInstructionVersionedEntityId(),
                operatorComment).fire(new AbstractReceiver<TradingResultProxy>() {
            @Override
            public void onSuccess(TradingResultProxy response) {
                tradingResultHelper.handleInstructionExecuteResult(getView()
                                .asNode(), response,
                        TradingResultHelper.Mode.OPERATOR);
            }
        });
    }

    /**
     * Called after a successful accept-and-convert with the id and version of the resulting order,
     * taken from the server response.
     */
    public interface AcceptAndConvertCallback {
        void onSuccess(Integer orderId, Integer orderVersion);
    }

    /**
     * Accepts the order and converts it to operator working in one request, after the same lock
     * check as the other operator actions.
     */
    public void operatorAcceptAndConvertToWorking(Order order, AcceptAndConvertCallback callback) {
        if (!isMandatoryOrderLockingDisabled) {
            if (order.lockedByUserIdProperty().getValue() == null) {
                messageBoxProvider.get().showMessage(getView().asNode(),
                        "Accept Order",
                        "Order must be locked before it can be accepted.");
                return;
            }
        }

        operatorTradingContextProvider.get()
                .acceptAndConvertToOperatorWorking(order.getVersionedEntityId(), order.getCurrentInstructionVersionedEntityId())
                .fire(new AbstractReceiver<OperatorConvertWorkingResultProxy>() {
                    @Override
                    public void onSuccess(OperatorConvertWorkingResultProxy response) {
                        // A success handler is built only when a callback was given; with null,
                        // the helper runs with no follow-up action.
                        Runnable successHandler = null;
                        if (callback != null) {
                            successHandler = new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(response.orderIdProperty().getValue(), response.orderVersionProperty().getValue());
                                }
                            };
                        }
                        // The nested trading result, not the wrapper, goes to the helper together
                        // with the success handler, so the callback fires only if the helper
                        // treats the result as a success.
                        tradingResultHelper.handleInstructionExecuteResult(getView().asNode(),
                                response.tradingResultProperty().getValue(), successHandler, null, TradingResultHelper.Mode.OPERATOR);
                    }
                });
    }

    /**
     * Same lock precondition, then sends the reject; fire() is called without a receiver, so no
     * result handling is done here.
     */
    public void operatorReject(Order order, String rejectReason) {
        if (!isMandatoryOrderLockingDisabled) {
            if (order.lockedByUserIdProperty().getValue() == null) {
                messageBoxProvider.get().showMessage(getView().asNode(),
                        "Reject Order",
                        "Order must be locked before it can be rejected.");
                return;
            }
        }

        // The versioned ids pin the request to the versions the user saw.
        operatorTradingContextProvider.get().reject(
                order.getVersionedEntityId(),
                order.getCurrentInstructionVersionedEntityId(),
                rejectReason).fire();
    }

    /**
     * Claim with no follow-up action; see operatorClaimAndPerformAction.
     */
    public void operatorClaim(Order order) {
        operatorClaimAndPerformAction(order, null);
    }

    /**
     * Requests an unclaim without force; the server answers with a user, which is compared to the
     * current user to decide what to show.
     */
    public void operatorUnclaim(Order order) {
        operatorTradingContextProvider.get().unclaim(order.getVersionedEntityId(), false)
                .fire(new AbstractReceiver<UserProxy>() {
                    @Override
                    public void onSuccess(UserProxy response) {
                        // A null response is taken as a completed unclaim and shows nothing.
                        if (response != null) {
                            // A returned user other than the current one still holds the claim, so
                            // the dialog offers "Override", which repeats the request with force
                            // set to true.
                            if (!response.idProperty().getValue().equals(appContext.getUserId().getId())) {
                                // Unclaim failed, someone else holds the claim

                                MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Override")
                                        .defaultButton().eventHandler(new EventHandler<ActionEvent>() {
                                            @Override
                                            public void handle(ActionEvent actionEvent) {
                                                // The forced retry reports failure only when a
                                                // different user is still returned; a null response
                                                // again counts as success.
                                                operatorTradingContextProvider.get()
                                                        .unclaim(order.getVersionedEntityId(), true)
                                                        .fire(new AbstractReceiver<UserProxy>() {
                                                            @Override
                                                            public void onSuccess(UserProxy response) {
                                                                if (response != null) {
                                                                    if (!response.idProperty().getValue().equals(appContext.getUserId().getId())) {
                                                                        // Unclaim failed, something else has happened
                                                                        eventBus.post(new ShowNotificationEvent("Unable to unclaim",
                                                                                "Unable to unclaim order"));
                                                                    }
                                                                }
                                                            }
                                                        });
                                            }
                                        }).build();
                                MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel")
                                        .cancelButton().build();

                                // The holder's name comes from the first response, not the forced
                                // retry.
                                String userDescription = getUserDescription(response);
                                messageBoxProvider.get().showMessage(getView().asNode(),
                                        "Order claimed",
                                        String.format("Order is claimed by %s.", userDescription),
                                        okButton, cancelButton);
                            }
                        }
                    }
                });
    }

    /**
     * Claims the order, then runs the callback only once the current user is confirmed as the
     * claimant, either directly or after an accepted override.
     */
    public void operatorClaimAndPerformAction(Order order, Runnable callback) {
        operatorTradingContextProvider.get().claim(order.getVersionedEntityId(), false).
                fire(new AbstractReceiver<UserProxy>() {
                    @Override
                    public void onSuccess(final UserProxy response) {
                        // For claims, unlike unclaims, a null response means failure and is
                        // reported.
                        if (response == null) {
                            eventBus.post(new ShowNotificationEvent("Unable to claim",
                                    "Unable to claim order"));
                            return;
                        }

                        // Another user holds the claim; the user can override with a forced claim
                        // or cancel, and cancelling never runs the callback.
                        if (!response.idProperty().getValue().equals(appContext.getUserId().getId())) {
                            // Claim failed, someone else now holds the claim

                            MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Override")
                                    .defaultButton().eventHandler(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent actionEvent) {
                                            // Forced claim: success needs a non-null response
                                            // naming the current user; anything else posts an
                                            // "Unable to claim" notification and skips the
                                            // callback.
                                            operatorTradingContextProvider.get().
                                                    claim(order.getVersionedEntityId(), true).
                                                    fire(new AbstractReceiver<UserProxy>() {
                                                        @Override
                                                        public void onSuccess(UserProxy response) {
                                                            if ((response != null) &&
                                                                    (response.idProperty().getValue().equals(appContext.getUserId().getId()))) {
                                                                if (callback != null) {
                                                                    callback.run();
                                                                }
                                                            } else {
                                                                // Claim failed, something else has happened
                                                                eventBus.post(new ShowNotificationEvent("Unable to claim",
                                                                        "Unable to claim order"));
                                                            }
                                                        }
                                                    });

                                        }
                                    }).build();
                            MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel")
                                    .cancelButton().build();

                            String userDescription = getUserDescription(response);
                            messageBoxProvider.get().showMessage(getView().asNode(),
                                    "Order claimed",
                                    String.format("Order is claimed by %s.", userDescription),
                                    okButton, cancelButton);
                        } else {
                            // The current user already holds or has just taken the claim, so the
                            // follow-up action runs at once.
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    }
                });
    }

    /**
     * Same flow as claim, with lock and no callback: null is failure, another user triggers the
     * override prompt, and the current user needs no message.
     */
    public void operatorLock(Order order) {
        operatorTradingContextProvider.get().lock(order.getVersionedEntityId(), false).
                fire(new AbstractReceiver<UserProxy>() {
                    @Override
                    public void onSuccess(final UserProxy response) {
                        if (response == null) {
                            eventBus.post(new ShowNotificationEvent("Unable to lock",
                                    "Unable to lock order"));
                            return;
                        }
                        // The prompt names the current holder; "Override" re-sends the lock with
                        // force set to true.
                        if (!response.idProperty().getValue().equals(appContext.getUserId().getId())) {
                            // Lock failed, someone else now holds the lock

                            MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Override")
                                    .defaultButton().eventHandler(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent actionEvent) {
                                            operatorTradingContextProvider.get().
                                                    lock(order.getVersionedEntityId(), true).
                                                    fire(new AbstractReceiver<UserProxy>() {
                                                        @Override
                                                        public void onSuccess(UserProxy response) {
                                                            // The empty branch is the success case of the forced
                                                            // lock; only a failure produces a notification.
                                                            if ((response != null) &&
                                                                    (response.idProperty().getValue().equals(appContext.getUserId().getId()))) {
                                                            } else {
                                                                // Lock failed, something else has happened
                                                                eventBus.post(new ShowNotificationEvent("Unable to lock",
                                                                        "Unable to lock order"));
                                                            }
                                                        }
                                                    });
                                        }
                                    }).build();
                            MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel")
                                    .cancelButton().build();

                            String userDescription = getUserDescription(response);
                            messageBoxProvider.get().showMessage(getView().asNode(),
                                    "Order already locked",
                                    String.format("Order is already locked by %s.", userDescription),
                                    okButton, cancelButton);

                        }
                    }
                });
    }

    /**
     * Mirrors operatorUnclaim with unlock: a null response is success, and another user's id means
     * the lock is still held, which leads to the override offer.
     */
    public void operatorUnlock(Order order) {
        operatorTradingContextProvider.get().unlock(order.getVersionedEntityId(), false).
                fire(new AbstractReceiver<UserProxy>() {
                    @Override
                    public void onSuccess(final UserProxy response) {
                        // Only a non-null response naming someone else produces a message.
                        if (response != null) {
                            if (!response.idProperty().getValue().equals(appContext.getUserId().getId())) {
                                // Unlock failed, someone else holds the lock

                                MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Override")
                                        .defaultButton().eventHandler(new EventHandler<ActionEvent>() {
                                            @Override
                                            public void handle(ActionEvent actionEvent) {
                                                operatorTradingContextProvider.get().
                                                        unlock(order.getVersionedEntityId(), true).
                                                        fire(new AbstractReceiver<UserProxy>() {
                                                            @Override
                                                            public void onSuccess(UserProxy response) {
                                                                if (response != null) {
                                                                    if (!response.idProperty().getValue().equals(appContext.getUserId().getId())) {
                                                                        // Unlock failed, something else has happened
                                                                        eventBus.post(new ShowNotificationEvent("Unable to unlock",
                                                                                "Unable to unlock order"));
                                                                    }
                                                                }
                                                            }
                                                        });
                                            }
                                        }).build();
                                MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel")
                                        .cancelButton().build();

                                String userDescription = getUserDescription(response);
                                messageBoxProvider.get().showMessage(getView().asNode(),
                                        "Order locked",
                                        String.format("Order is locked by %s.", userDescription),
                                        okButton, cancelButton);
                            }
                        }
                    }
                });
    }

    /**
     * Same lock flow as operatorLock, but through the authoriser trading context.
     */
    public void authoriserLock(Order order) {
        authoriserTradingContextProvider.get().lock(order.getVersionedEntityId(), false).
                fire(new AbstractReceiver<UserProxy>() {
                    @Override
                    public void onSuccess(final UserProxy response) {
                        if (response == null) {
                            eventBus.post(new ShowNotificationEvent("Unable to lock",
                                    "Unable to lock order"));
                            return;
                        }
                        if (!response.idProperty().getValue().equals(appContext.getUserId().getId())) {
                            // Lock failed, someone else now holds the lock

                            MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Override")
                                    .defaultButton().eventHandler(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent actionEvent) {
                                            authoriserTradingContextProvider.get().
                                                    lock(order.getVersionedEntityId(), true).
                                                    fire(new AbstractReceiver<UserProxy>() {
                                                        @Override
                                                        public void onSuccess(UserProxy response) {
                                                            if ((response != null) &&
                                                                    (response.idProperty().getValue().equals(appContext.getUserId().getId()))) {
                                                            } else {
                                                                // Lock failed, something else has happened
                                                                eventBus.post(new ShowNotificationEvent("Unable to lock",
                                                                        "Unable to lock order"));
                                                            }
                                                        }
                                                    });
                                        }
                                    }).build();
                            MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel")
                                    .cancelButton().build();

                            String userDescription = getUserDescription(response);
                            messageBoxProvider.get().showMessage(getView().asNode(),
                                    "Order already locked",
                                    String.format("Order is already locked by %s.", userDescription),
                                    okButton, cancelButton);
                        }
                    }
                });
    }

    /**
     * Same unlock flow as operatorUnlock, but through the authoriser trading context.
     */
    public void authoriserUnlock(Order order) {
        authoriserTradingContextProvider.get().unlock(order.getVersionedEntityId(), false).
                fire(new AbstractReceiver<UserProxy>() {
                    @Override
                    public void onSuccess(final UserProxy response) {
                        if (response != null) {
                            if (!response.idProperty().getValue().equals(appContext.getUserId().getId())) {
                                // Unlock failed, someone else holds the lock

                                MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Override")
                                        .defaultButton().eventHandler(new EventHandler<ActionEvent>() {
                                            @Override
                                            public void handle(ActionEvent actionEvent) {
                                                authoriserTradingContextProvider.get().
                                                        unlock(order.getVersionedEntityId(), true).
                                                        fire(new AbstractReceiver<UserProxy>() {
                                                            @Override
                                                            public void onSuccess(UserProxy response) {
                                                                if (response != null) {
                                                                    if (!response.idProperty().getValue().equals(appContext.getUserId().getId())) {
                                                                        // Unlock failed, something else has happened
                                                                        eventBus.post(new ShowNotificationEvent("Unable to unlock",
                                                                                "Unable to unlock order"));
                                                                    }
                                                                }
                                                            }
                                                        });
                                            }
                                        }).build();
                                MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel")
                                        .cancelButton().build();

                                String userDescription = getUserDescription(response);
                                messageBoxProvider.get().showMessage(getView().asNode(),
                                        "Order locked",
                                        String.format("Order is locked by %s.", userDescription),
                                        okButton, cancelButton);
                            }
                        }
                    }
                });
    }

    /**
     * Joins first and last name with one space, skipping empty parts: "Jane" and "Doe" give "Jane
     * Doe", "" and "Doe" give "Doe", and two empty names give "". Both name properties are
     * expected to be non-null.
     */
    private String getUserDescription(UserProxy user) {
        StringBuilder description = new StringBuilder();
        String firstName = user.firstNameProperty().get();
        if (!firstName.isEmpty()) {
            description.append(firstName);
        }
        String lastName = user.lastNameProperty().get();
        if (!lastName.isEmpty()) {
            // The separator is added only when a first name was written, so there is never a
            // leading space.
            if (description.length() > 0) {
                description.append(' ');
            }
            description.append(lastName);
        }
        return description.toString();
    }

    /**
     * Opens the working-submit pad, standard or TMC by leg count.
     */
    public void instructionWorkingSubmitOrder(Order order) {
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getWorkingSubmitOrderPadPresenter().start(order, getView().asNode());
        } else {
            orderPadPresenterFactory.getTMCWorkingSubmitOrderPadPresenter().start(order, getView().asNode());
        }
    }

    /**
     * Line actions receive a MarketOrder and work on its parent Order; the pad gets both so it can
     * amend that single line.
     */
    public void instructionWorkingAlterOrderLine(MarketOrder marketOrder) {
        Order order = marketOrder.getOrder();
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getView().asNode());
        } else {
            orderPadPresenterFactory.getTMCWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getView().asNode());
        }
    }

    /**
     * Line deletion uses one pad whatever the leg count.
     */
    public void instructionWorkingDeleteOrderLine(MarketOrder marketOrder) {
        Order order = marketOrder.getOrder();
        orderPadPresenterFactory.getWorkingDeleteLineOrderPadPresenter().start(order, marketOrder, getView().asNode());
    }

    /**
     * Ticks one working line up (true) through the standard or TMC tick-line pad.
     */
    public void instructionWorkingTickUpOrderLine(MarketOrder marketOrder) {
        Order order = marketOrder.getOrder();
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getWorkingTickLineOrderPadPresenter().start(order, marketOrder, true, getView().asNode());
        } else {
            orderPadPresenterFactory.getTMCWorkingTickLineOrderPadPresenter().start(order, marketOrder, true, getView().asNode());
        }
    }

    public void instructionWorkingTickDownOrderLine(MarketOrder marketOrder) {
        Order order = marketOrder.getOrder();
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getWorkingTickLineOrderPadPresenter().start(order, marketOrder, false, getView().asNode());
        } else {
            orderPadPresenterFactory.getTMCWorkingTickLineOrderPadPresenter().start(order, marketOrder, false, getView().asNode());
        }
    }

    /**
     * Operator working submit, standard or TMC pad by leg count.
     */
    public void instructionOperatorWorkingSubmitOrder(Order order) {
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getOperatorWorkingSubmitOrderPadPresenter().start(order, getView().asNode());
        } else {
            orderPadPresenterFactory.getTMCOperatorWorkingSubmitOrderPadPresenter().start(order, getView().asNode());
        }
    }

    public void instructionOperatorWorkingAlterOrderLine(MarketOrder marketOrder) {
        Order order = marketOrder.getOrder();
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getOperatorWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getView().asNode());
        } else {
            orderPadPresenterFactory.getTMCOperatorWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getView().asNode());
        }
    }

    public void instructionOperatorWorkingDeleteOrderLine(MarketOrder marketOrder) {
        Order order = marketOrder.getOrder();
        orderPadPresenterFactory.getOperatorWorkingDeleteLineOrderPadPresenter().start(order, marketOrder, getView().asNode());
    }

    /**
     * Operator working tick actions bypass the pad factory and go through
     * OperatorWorkingTickHelper, with true for up and false for down.
     */
    public void instructionOperatorWorkingTickUpOrderLine(MarketOrder marketOrder) {
        Order order = marketOrder.getOrder();
        operatorWorkingTickHelper.operatorWorkingTickOrderLine(order, marketOrder, true, getView().asNode());
    }

    public void instructionOperatorWorkingTickDownOrderLine(MarketOrder marketOrder) {
        Order order = marketOrder.getOrder();
        operatorWorkingTickHelper.operatorWorkingTickOrderLine(order, marketOrder, false, getView().asNode());
    }

    /**
     * Cancels the order as rejected with a reason; the result goes to the helper in OPERATOR mode.
     */
    public void operatorCancelAsRejected(Order order, String rejectReason) {
        operatorTradingContextProvider.get().cancelAsRejected(order.getVersionedEntityId(), rejectReason).fire(
                new AbstractReceiver<TradingResultProxy>() {
                    @Override
                    public void onSuccess(TradingResultProxy response) {
                        tradingResultHelper.handleInstructionExecuteResult(getView().asNode(),
                                response,
                                TradingResultHelper.Mode.OPERATOR);
                    }
                });
    }

    /**
     * Exposed so a parent can show or bind the count of filtered orders for this tab.
     */
    public IntegerProperty getOrdersCount() {
        return ordersCount;
    }

    /**
     * Publishes the selected order's instrument on the event bus. Nothing is posted when the
     * selection is null or no instrument id can be found.
     */
    public void onSelectedOrderChanged(Order newSelection) {
        InstrumentId instrumentId = null;
        if (newSelection != null) {
            ObservableList<OrderLeg> orderLegs = newSelection.legsProperty();
            // A single-leg order uses its leg's instrument id; any other leg count falls back to
            // the order's own instrument id.
            if (orderLegs.size() == 1) {
                instrumentId = orderLegs.iterator().next().getInstrumentId();
            } else {
                instrumentId = newSelection.getInstrumentId();
            }
        }
        if (instrumentId != null) {
            final ExchangeMarket exchangeMarket = newSelection.exchangeMarketProperty().getValue();
            final String currencyCode = newSelection.currencyCodeProperty().getValue();

            // ASX and CXA orders are published as AU when the instrument is active there, so
            // linked widgets show the AU view; other markets are published unchanged.
            if (exchangeMarket == ExchangeMarket.ASX || exchangeMarket == ExchangeMarket.CXA) {
                // When the order already has its instrument loaded, the AU check is local and the
                // event is posted synchronously.
                if (newSelection.getInstrument() != null) {
                    boolean isAUActive = newSelection.getInstrument().isActiveOnExchangeMarket(ExchangeMarket.AU, currencyCode);
                    fireASXOrCXAInstrumentCodeSelected(isAUActive, instrumentId, exchangeMarket, currencyCode);
                } else {
                    // Let's see if the instrument is actually active on the AU exchange market
                    final InstrumentId finalInstrumentId = instrumentId;
                    // Otherwise the server is asked, and the event is posted only when the answer
                    // arrives; if the request fails, no event is posted.
                    clientContextProvider.get().isInstrumentCodeActive(instrumentId.getId(), ExchangeMarket.AU, currencyCode).
                            fire(new AbstractReceiver<Boolean>() {
                                @Override
                                public void onSuccess(Boolean isAUActive) {
                                    fireASXOrCXAInstrumentCodeSelected(isAUActive, finalInstrumentId, exchangeMarket, currencyCode);
                                }
                            });
                }
            } else {
                // Markets other than ASX and CXA are published with the order's own market and
                // currency.
                InstrumentCode instrumentCode = new InstrumentCode(instrumentId, exchangeMarket, currencyCode);
                eventBus.post(new InstrumentSelectedEvent(getView().getTradeMaxWindow(), instrumentCode));
            }
        }
    }

    /**
     * Picks AU or the order's own market and posts the selection to this tab's window. For
     * example, an ASX order active on AU posts AU with the order's currency.
     */
    private void fireASXOrCXAInstrumentCodeSelected(boolean isAUActive, InstrumentId finalInstrumentId, ExchangeMarket exchangeMarket, String currencyCode) {
        final InstrumentCode instrumentCode;
        if (isAUActive) {
            instrumentCode = new InstrumentCode(finalInstrumentId, ExchangeMarket.AU, currencyCode);
        } else {
            instrumentCode = new InstrumentCode(finalInstrumentId, exchangeMarket, currencyCode);
        }
        eventBus.post(new InstrumentSelectedEvent(getView().getTradeMaxWindow(), instrumentCode));
    }

    /**
     * Default does nothing, so a double-click has no effect unless a subclass overrides this.
     */
    public void onOrderDoubleClicked(Order order) {
        // Subclasses to override when order is double clicked
    }

    public void onMarketOrderDoubleClicked(Order order, MarketOrder marketOrder) {
        // Subclasses to override when market order is double clicked
    }

    /**
     * Paging methods act on the list built in start(); calling them before start or after onStop
     * fails on a null reference.
     */
    public void firstPage() {
        pagedOrders.firstPage();
    }

    public void previousPage() {
        pagedOrders.previousPage();
    }

    public void nextPage() {
        pagedOrders.nextPage();
    }

    public void lastPage() {
        pagedOrders.lastPage();
    }

    /**
     * Opens the audit log for the order's id, anchored to this tab's node.
     */
    public void showOrderAuditEvents(Order order) {
        OrderAuditLogPresenter orderAuditLogPresenter = presenterFactory.getOrderAuditLogPresenter(order.getId());
        orderAuditLogPresenter.start(getView().asNode());
    }

    // ------------------------------------------------------------------------
    //  Support
    // ------------------------------------------------------------------------

    protected AuthoriserTradingContext getAuthoriserTradingContext() {
        return authoriserTradingContextProvider.get();
    }

    protected OperatorTradingContext getOperatorTradingContext() {
        return operatorTradingContextProvider.get();
    }

    protected AppContext getAppContext() {
        return appContext;
    }

    /**
     * Observable form for binding disable states, for example of new-order buttons.
     */
    public ObservableBooleanValue notOrderEntryPermitted() {
        return notOrderEntryPermitted;
    }

    /**
     * Inverted convenience form of the same stored value.
     */
    public boolean isOrderEntryPermitted() {
        return !notOrderEntryPermitted().get();
    }

    /**
     * Hook for the "only my orders" test; the default compares the order's user id, and subclasses
     * can return a different user field.
     */
    protected Integer getUserForMyOrderFilter(OrderLite order) {
        return order.getUserId();
    }

    /**
     * An immutable snapshot of every filter criterion at one moment; FilterBinding builds a new
     * one on each change. Each criterion that is set must match, and null or empty criteria pass.
     */
    private class BaseOrderFilter implements Predicate<OrderLite> {
        private final AccountProxy accountFilter;
        private final InstrumentSearchResultProxy instrumentFilter;
        private final boolean onlyMyOrdersFilter;
        private final AdviserCodeIdProxy adviserCodeFilter;
        private final Order.SideType sideFilter;
        private final OrderMarketType marketTypeFilter;
        private final InstrumentTypeFilterType instrumentTypeFilter;
        private final UnsolicitedFilterType unsolicitedFilter;
        private final Integer userId;
        private final String crossReferenceFilter;
        private final String orderNoFilter;
        private final ExchangeMarket exchangeMarketFilter;

        private BaseOrderFilter(AccountProxy accountFilter,
                                InstrumentSearchResultProxy instrumentFilter, boolean onlyMyOrdersFilter,
                                AdviserCodeIdProxy adviserCodeFilter, Order.SideType sideFilter,
                                OrderMarketType marketTypeFilter, InstrumentTypeFilterType instrumentTypeFilter,
                                UnsolicitedFilterType unsolicitedFilter,
                                Integer userId, String crossReferenceFilter,
                                String orderNoFilter, ExchangeMarket exchangeMarketFilter) {
            this.accountFilter = accountFilter;
            this.instrumentFilter = instrumentFilter;
            this.onlyMyOrdersFilter = onlyMyOrdersFilter;
            this.adviserCodeFilter = adviserCodeFilter;
            this.sideFilter = sideFilter;
            this.marketTypeFilter = marketTypeFilter;
            this.instrumentTypeFilter = instrumentTypeFilter;
            this.unsolicitedFilter = unsolicitedFilter;
            this.userId = userId;
            this.crossReferenceFilter = crossReferenceFilter;
            this.orderNoFilter = orderNoFilter;
            this.exchangeMarketFilter = exchangeMarketFilter;
        }

        @Override
        public boolean test(OrderLite order) {
            // An account filter whose account id is null does not restrict anything.
            if (accountFilter != null) {
                AccountIdProxy accountIdFilter = accountFilter.getAccountId();
                if ((accountIdFilter != null) && !accountIdFilter.equals(order.getAccountIdProxy())) {
                    return false;
                }
            }
            // Matches when any leg trades the chosen instrument, so a multi-leg order shows up
            // under each of its legs' instruments.
            if (instrumentFilter != null) {
                if (!containsInstrument(order, InstrumentId.forId(instrumentFilter.getInstrumentId()))) {
                    return false;
                }
            }
            // userId is the current user's id, passed in by FilterBinding; it is compared with the
            // subclass-chosen user from getUserForMyOrderFilter.
            if (onlyMyOrdersFilter) {
                if (!userId.equals(getUserForMyOrderFilter(order))) {
                    return false;
                }
            }
            if (adviserCodeFilter != null) {
                if (!adviserCodeFilter.equals(order.getAdviserCodeIdProxy())) {
                    return false;
                }
            }
            if (sideFilter != null) {
                if (sideFilter != order.getOrderSide()) {
                    return false;
                }
            }
            if (marketTypeFilter != null) {
                // The order's exchange market is mapped to a broader market type before
                // comparison, so several exchange markets can share one market type.
                if (marketTypeFilter != OrderMarketTypeMapper.getOrderMarketType(order.getExchangeMarket())) {
                    return false;
                }
            }
            if (instrumentTypeFilter != null) {
                // Only the two listed values restrict anything; any other enum value lets both
                // options and non-options through.
                switch (instrumentTypeFilter) {
                    case OPTIONS_ONLY: if (!order.isOption()) {
                        return false;
                    } break;
                    case EXCLUDE_OPTIONS: if (order.isOption()) {
                        return false;
                    } break;
                }
            }
            // Three cases: null hides unsolicited orders, UNSOLICITED_ONLY shows only unsolicited
            // ones, and any other value shows both.
            if (unsolicitedFilter == null) {
                if (order.isUnsolicited()) {
                    return false;
                }
            } else if (unsolicitedFilter == UnsolicitedFilterType.UNSOLICITED_ONLY) {
                if (!order.isUnsolicited()) {
                    return false;
                }
            }
            // The filter text was lowercased and trimmed in computeValue, and the reference is
            // lowercased here, so the match ignores case: "abc" matches "xAbCy". Orders with no
            // client reference fail.
            if (!Strings.isNullOrEmpty(crossReferenceFilter)) {
                String clientReference = order.getClientReference();
                if ((clientReference == null) || !clientReference.toLowerCase().contains(crossReferenceFilter)) {
                    return false;
                }
            }
            // The match is a text prefix of the decimal id: "12" matches ids 12, 123 and 1200 but
            // not 312.
            if (!Strings.isNullOrEmpty(orderNoFilter)) {
                // We match order starting with entered filter
                if (!String.valueOf(order.getId()).startsWith(orderNoFilter)) {
                    return false;
                }
            }
            // As the last check, this result decides: the order passes only if some market order
            // has an open market order id on the chosen exchange market. An order with no market
            // orders fails.
            if (exchangeMarketFilter != null) {
                return order.getMarketOrders().stream().
                        anyMatch(filteredOrder -> filteredOrder.getOpenMarketOrderIds().stream()
                                .anyMatch(marketOrderId -> marketOrderId.getExchangeMarket().equals(exchangeMarketFilter)));
            }
            return true;
        }

        /**
         * Plain scan of the legs; an order with no legs never matches.
         */
        private boolean containsInstrument(OrderLite order, InstrumentId instrumentId) {
            for (OrderLeg orderLeg : order.getLegs()) {
                if (orderLeg.getInstrumentId().equals(instrumentId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Recomputes the table predicate whenever the delegate predicate or any filter input changes.
     * It holds the view captured at construction.
     */
    private class FilterBinding extends ObjectBinding<Predicate<OrderLite>> {
        private final V view;
        private final ObservableValue<Predicate<OrderLite>> delegate;

        private FilterBinding(ObservableValue<Predicate<OrderLite>> delegate) {
            this.delegate = delegate;
            this.view = AbstractOrdersTabPresenter.this.getView();
            // Binding the delegate itself means a new predicate value from filter() also triggers
            // re-filtering.
            bind(delegate);
            bind(instrumentTypeFilterProperty);
            bind(unsolicitedFilterProperty);
            bind(view.sideProperty());
            bind(view.accountFilterProperty());
            bind(view.instrumentCriterionProperty());
            bind(view.onlyMyOrdersFlagProperty());
            // Adviser, market type and exchange market properties are optional on the view and may
            // be null; they are bound, unbound and read only when present, and the same checks
            // appear in dispose and computeValue.
            if(view.adviserCriterionProperty()!=null) {
                bind(view.adviserCriterionProperty());
            }
            if (view.marketTypeProperty() != null) {
                bind(view.marketTypeProperty());
            }
            bind(view.crossReferenceCriterionProperty());
            bind(view.orderNoCriterionProperty());
            if (view.exchangeMarketProperty() != null) {
                bind(view.exchangeMarketProperty());
            }
        }

        /**
         * Releases the same set of dependencies the constructor bound; the null checks must stay
         * in step with the constructor.
         */
        @Override
        public void dispose() {
            unbind(delegate);
            unbind(instrumentTypeFilterProperty);
            unbind(unsolicitedFilterProperty);
            unbind(view.sideProperty());
            unbind(view.accountFilterProperty());
            unbind(view.instrumentCriterionProperty());
            unbind(view.onlyMyOrdersFlagProperty());
            if(view.adviserCriterionProperty()!=null) {
                unbind(view.adviserCriterionProperty());
            }
            if (view.marketTypeProperty() != null) {
                unbind(view.marketTypeProperty());
            }
            unbind(view.crossReferenceCriterionProperty());
            unbind(view.orderNoCriterionProperty());
            if (view.exchangeMarketProperty() != null) {
                unbind(view.exchangeMarketProperty());
            }
        }

        /**
         * Reads every criterion fresh and returns a new predicate.
         */
        @Override
        protected Predicate<OrderLite> computeValue() {
            Predicate<OrderLite> delegate = this.delegate.getValue();

            AccountProxy accountFilter = view.accountFilterProperty().get();
            InstrumentSearchResultProxy instrumentFilter = view.instrumentCriterionProperty().get();
            boolean onlyMyOrdersFilter = view.onlyMyOrdersFlagProperty().get();
            AdviserCodeIdProxy filterAdviserCodeId = null;
            // Both the property and its value may be null; only a selected adviser's code id is
            // used.
            if(view.adviserCriterionProperty()!=null&& view.adviserCriterionProperty().get()!=null) {
                filterAdviserCodeId = view.adviserCriterionProperty().get().getAdviserCodeId();
            }
            Order.SideType filterSide = view.sideProperty().getValue();
            OrderMarketType filterMarket = null;
            if (view.marketTypeProperty() != null) {
                filterMarket = view.marketTypeProperty().getValue();
            }
            ExchangeMarket exchangeMarketFilter = null;
            if (view.exchangeMarketProperty() != null) {
                exchangeMarketFilter = view.exchangeMarketProperty().getValue();
            }
            InstrumentTypeFilterType instrumentTypeFilterType = instrumentTypeFilterProperty.getValue();
            UnsolicitedFilterType unsolicitedFilterType = unsolicitedFilterProperty.getValue();
            String crossReferenceFilter = view.crossReferenceCriterionProperty().get();
            // Normalised here once per change rather than in each test call.
            if(crossReferenceFilter != null) {
                crossReferenceFilter = crossReferenceFilter.toLowerCase().trim();
            }
            String orderNoFilter = view.orderNoCriterionProperty().get();
            if(orderNoFilter != null) {
                orderNoFilter = orderNoFilter.trim();
            }

            // The current user's id is captured now, so the "only my orders" test compares against
            // the user logged in when the filter was last recomputed.
            Predicate<OrderLite> base = new BaseOrderFilter(
                    accountFilter, instrumentFilter, onlyMyOrdersFilter,
                    filterAdviserCodeId, filterSide, filterMarket, instrumentTypeFilterType, unsolicitedFilterType,
                    appContext.getUserId().getId(), crossReferenceFilter, orderNoFilter, exchangeMarketFilter);
            // The subclass delegate runs first; the base filter is tested only for orders the
            // delegate accepts.
            return delegate.and(base);
        }
    }

    /**
     * Checked against the security subject at each call, unlike notOrderEntryPermitted.
     */
    public boolean canAllocate() {
        return SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_BULK_ORDER);
    }

    /**
     * Each call gets a presenter from the provider and opens it in this tab's window.
     */
    public void showOrderAllocations(Order selectedOrder) {
        OrderAllocationsPresenter presenter = orderAllocationsPresenterProvider.get();
        presenter.start(selectedOrder, getView().getTradeMaxWindow());
    }

    /**
     * Asks for confirmation; only "Confirm" sends the discard request, and the success handler is
     * empty.
     */
    public void discardOrderAllocations(final Order selectedOrder) {
        MessageBox.ButtonDescriptor confirmDiscardButton =
                MessageBox.ButtonDescriptor.newBuilder("Confirm")
                        .eventHandler(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent actionEvent) {
                                orderAllocationsContextProvider.get().
                                        discardOrderAllocations(selectedOrder.getVersionedEntityId()).
                                        fire(new AbstractReceiver<Void>(getView().asNode()) {
                                            @Override
                                            public void onSuccess(Void response) {
                                            }
                                        });
                            }
                        })
                        .build();

        // "Cancel" is the default button here, so accepting the dialog without choosing does not
        // discard.
        MessageBox.ButtonDescriptor cancelButton =
                MessageBox.ButtonDescriptor.newBuilder("Cancel").defaultButton().build();

        messageBox.showMessage(getView().asNode(),
                "Discard Allocation?",
                "Are you sure you want to discard this Allocation.\n" +
                        "Manual Booking will be required for the Back Office.",
                confirmDiscardButton, cancelButton);
    }

    /**
     * Binds rather than sets, so the property follows the source until it is rebound; binding a
     * new source replaces the old binding.
     */
    public void bindInstrumentTypeFilter(ObservableValue<InstrumentTypeFilterType> instrumentTypeFilter) {
        instrumentTypeFilterProperty.bind(instrumentTypeFilter);
    }

    /**
     * Same as bindInstrumentTypeFilter; a source whose value is null hides unsolicited orders.
     */
    public void bindUnsolicitedFilter(ObservableValue<UnsolicitedFilterType> unsolicitedFilter) {
        unsolicitedFilterProperty.bind(unsolicitedFilter);
    }

    /**
     * Must be called before setActive, which uses this value to add and remove menu items.
     */
    @Override
    public void setWidgetContextMenu(HasWidgetContextMenu hasWidgetContextMenu) {
        this.hasWidgetContextMenu = hasWidgetContextMenu;
    }

    /**
     * Builds the row comparator from the table's sort columns and becomes invalid when the list of
     * columns or any column's sort type changes. It is static, so it holds no reference to the
     * presenter.
     */
    private static class ComparatorBinding extends ObjectBinding<Comparator<? super OrderLite>> {

        private final ObservableList<TableColumn<Order, ?>> sortOrder;
        /**
         * Attached to each sort column's sortType property, so that switching ascending and
         * descending re-sorts without any change to the list.
         */
        private final InvalidationListener invalidationListener = (Observable observable) -> invalidate();
        /**
         * Keeps the sortType listeners attached to exactly the columns in the sort list: listeners
         * are removed from dropped columns and added to new ones before invalidating once.
         */
        private final ListChangeListener<TableColumn<Order, ?>> listChangeListener = (ListChangeListener.Change<? extends TableColumn<Order, ?>> c) -> {
            boolean invalid = false;
            while (c.next()) {
                if (c.wasRemoved()) {
                    invalid = true;
                    for (TableColumn<Order, ?> removed : c.getRemoved()) {
                        removed.sortTypeProperty().removeListener(invalidationListener);
                    }
                }
                if (c.wasAdded()) {
                    invalid = true;
                    for (TableColumn<Order, ?> added : (List<TableColumn<Order, ?>>)c.getAddedSubList()) {
                        added.sortTypeProperty().addListener(invalidationListener);
                    }
                }
            }
            // Invalidation happens once after all changes in the batch, not once per change.
            if(invalid){
                invalidate();
            }
        };

        /**
         * Columns already in the sort order get listeners here, since the list listener only sees
         * later changes.
         */
        ComparatorBinding(ObservableList<TableColumn<Order, ?>> sortOrder) {
            this.sortOrder = sortOrder;
            sortOrder.addListener(listChangeListener);
            for (TableColumn<Order, ?> column : sortOrder) {
                column.sortTypeProperty().addListener(invalidationListener);
            }
        }

        /**
         * Detaches from the list and every current column so the binding can be released.
         */
        @Override
        public void dispose() {
            super.dispose();
            this.sortOrder.removeListener(listChangeListener);
            for (TableColumn<Order, ?> column : sortOrder) {
                column.sortTypeProperty().removeListener(invalidationListener);
            }
        }

        /**
         * Chains the comparator of each sortable column in sort-list order. For example, [price
         * descending, time ascending] gives priceComparator.reversed(), then the time comparator,
         * then order id.
         */
        @Override
        protected  Comparator<? super OrderLite> computeValue() {
            Comparator<OrderLite> combined = null;

            for (TableColumn<Order, ?> column : sortOrder) {
                // Columns with no sort type or that are not sortable are skipped and do not affect
                // the order.
                if (column.getSortType() != null && column.isSortable()) {
                    // Columns compare OrderLite values through a comparator stored in their
                    // properties under "order-lite-comparator"; a column without it is skipped
                    // even when it is in the sort order.
                    Comparator<OrderLite> o = (Comparator<OrderLite>) column.getProperties().get("order-lite-comparator");
                    if (o != null) {
                        Comparator<OrderLite> c = null;
                        switch (column.getSortType()) {
                            case ASCENDING:
                                c = o;
                                break;
                            case DESCENDING:
                                c = o.reversed();
                                break;
                        }
                        if (c != null) {
                            if (combined == null) {
                                combined = c;
                            } else {
                                combined = combined.thenComparing(c);
                            }
                        }
                    }
                }
            }
            // Order id is always the last tie-breaker, so rows with equal sort keys keep a fixed
            // order; with no usable columns the result is the plain id comparator.
            return combined != null ? combined.thenComparingInt(OrderLite::getId) : OrderLite.ID_COMPARATOR;
        }
    }
}
