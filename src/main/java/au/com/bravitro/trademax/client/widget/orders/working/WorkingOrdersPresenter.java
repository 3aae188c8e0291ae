/*
 * Presents the current user's working orders as a two-level tree table, with orders at the top and
 * their on-market market orders beneath them. The working orders pass through a chain of derived
 * lists: filtered by the criteria in the view, sorted by the table's sort columns, cut to one
 * page, and mapped from OrderLite to Order. The last list drives the tree's root children. The
 * filter and the comparator are JavaFX bindings, so changing a criterion or a sort column rebuilds
 * the predicate or comparator. The chain is finished in start and taken apart in onStop. The
 * remaining methods react to the selection and open order pads or viewers for the chosen order or
 * market order.
 */
package au.com.bravitro.trademax.client.widget.orders.working;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.jfx.FilteredTransformList;
import au.com.bravitro.trademax.client.jfx.PagingTransformList;
import au.com.bravitro.trademax.client.jfx.SortedTransformList;
import au.com.bravitro.trademax.client.jfx.TypeTransformList;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.ConfigurableTreeTableView;
import au.com.bravitro.trademax.client.widget.HasWidgetContextMenu;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.allocations.OrderAllocationsPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orders.InstrumentTypeFilterType;
import au.com.bravitro.trademax.client.widget.orders.OrderMarketType;
import au.com.bravitro.trademax.client.widget.orders.OrderMarketTypeMapper;
import au.com.bravitro.trademax.client.widget.orders.UnsolicitedFilterType;
import au.com.bravitro.trademax.client.widget.orders.audit.OrderAuditLogPresenter;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

import org.apache.shiro.SecurityUtils;

/**
 * Owns the tree root and the listeners that keep it in step with the paged order list.
 * Construction builds only the filtered list; start must run before paging or tree updates work,
 * and onStop releases bindings and listeners and leaves the paging and list fields null.
 */
public class WorkingOrdersPresenter extends AbstractFXPresenter<WorkingOrdersView> {

	/**
	 * Value type of every TreeItem in the orders table; getPair lets the view treat a row as an
	 * order or a market order without checking its class.
	 */
	public static interface TreeNode {
		Pair getPair();
	}

	/**
	 * Value of the hidden root item; it has no order, so its pair is null.
	 */
	public static class RootNode implements TreeNode {
		@Override
		public Pair getPair() {
			return null;
		}
	}

	/**
	 * Tree value for one order. While its tree item is in the tree, it watches the order's market
	 * orders and their on-market flags, so that child rows exist only for market orders that are
	 * currently on market.
	 */
	public static class OrderNode implements TreeNode {
		public final Order order;
		/**
		 * Set by inserted and removed again in removed; it is null until inserted is called.
		 */
		private ListChangeListener<MarketOrder> marketOrdersListener;
		/**
		 * Keyed by identity so each market order object maps to exactly the listener added for it,
		 * matching the == comparison used when its child row is removed.
		 */
		private Map<MarketOrder, ChangeListener<Boolean>> marketOrderInMarketListeners = new IdentityHashMap<>();

		OrderNode(Order order) {
			this.order = order;
		}

		public Order getOrder() {
			return order;
		}

		@Override
		public Pair getPair() {
			// A null market order marks this pair as a whole order (isOrder is true).
			return new Pair(order, null);
		}


		/**
		 * Must be called once the tree item holding this node exists. It first subscribes to later
		 * list changes, then replays the current market orders through onMarketOrderAdded, so both
		 * existing and later market orders get an on-market listener.
		 */
		void inserted(TreeItem<TreeNode> treeItem) {
			this.marketOrdersListener = c -> {
				while (c.next()) {
					// Removals are handled before additions in each change step, so a market order
					// replaced in one change first drops its old listener and row.
					if (c.wasRemoved()) {
						for (MarketOrder removed : c.getRemoved()) {
							onMarketOrderRemoved(treeItem, removed);
						}
					}
					if (c.wasAdded()) {
						for (MarketOrder added : c.getAddedSubList()) {
							onMarketOrderAdded(treeItem, added);
						}
					}
				}
			};
			order.marketOrdersProperty().addListener(marketOrdersListener);
			for (MarketOrder marketOrder : order.marketOrdersProperty()) {
				onMarketOrderAdded(treeItem, marketOrder);
			}
		}

		/**
		 * Detaches the on-market listener, if one was registered, before dropping the child row so
		 * the listener cannot re-add a row for a market order no longer in the list.
		 */
		private void onMarketOrderRemoved(TreeItem<TreeNode> treeItem, MarketOrder marketOrder) {
			ChangeListener<Boolean> changeListener = marketOrderInMarketListeners.remove(marketOrder);
			if (changeListener != null) {
				marketOrder.onMarketProperty().removeListener(changeListener);
			}
			removeMarketOrderNode(treeItem, marketOrder);
		}

		private void onMarketOrderAdded(TreeItem<TreeNode> treeItem, MarketOrder marketOrder) {
			// Adds a row when the market order goes on market and removes it otherwise; a null new
			// value counts as off market.
			ChangeListener<Boolean> changeListener = (observable, oldValue, newValue) -> {
				if (newValue != null && newValue) {
					addMarketOrderNode(marketOrder, treeItem);
				} else {
					removeMarketOrderNode(treeItem, marketOrder);
				}
			};
			// The listener is recorded before it is added so onMarketOrderRemoved and removed can
			// always find and detach it.
			marketOrderInMarketListeners.put(marketOrder, changeListener);
			marketOrder.onMarketProperty().addListener(changeListener);
			// The change listener only fires on later changes, so a market order already on market
			// needs its row added here.
			if (marketOrder.isOnMarket()) {
				addMarketOrderNode(marketOrder, treeItem);
			}
		}

		/**
		 * Finds the child row whose market order is this very object and removes only the first
		 * match; nothing happens if no row matches.
		 */
		private void removeMarketOrderNode(TreeItem<TreeNode> treeItem, MarketOrder marketOrder) {
			Iterator<TreeItem<TreeNode>> iterator = treeItem.getChildren().iterator();
			while (iterator.hasNext()) {
				TreeItem<TreeNode> child = iterator.next();
				if (child.getValue() instanceof MarketOrderNode) {
					if (((MarketOrderNode)child.getValue()).getMarketOrder() == marketOrder) {
						iterator.remove();
						break;
					}
				}
			}
		}

		/**
		 * Market order rows are appended, so their order among the children follows the order in
		 * which they came on market, not the list order.
		 */
		private void addMarketOrderNode(MarketOrder marketOrder, TreeItem<TreeNode> treeItem) {
			MarketOrderNode marketOrderNode = new MarketOrderNode(marketOrder);
			TreeItem<TreeNode> marketOrderTreeItem = new TreeItem<>(marketOrderNode);
			marketOrderTreeItem.setExpanded(true);
			treeItem.getChildren().add(marketOrderTreeItem);
		}

		/**
		 * Counterpart of inserted: detaches every listener this node added and empties its
		 * children. Call it before the tree item is dropped, otherwise the order and its market
		 * orders keep references to this node.
		 */
		public void removed(TreeItem<TreeNode> treeItem) {
			order.marketOrdersProperty().removeListener(marketOrdersListener);
			for (Map.Entry<MarketOrder,ChangeListener<Boolean>> entry : marketOrderInMarketListeners.entrySet()) {
				entry.getKey().onMarketProperty().removeListener(entry.getValue());
			}
			marketOrderInMarketListeners.clear();
			treeItem.getChildren().clear();
		}
	}

	/**
	 * Tree value for one on-market market order, shown as a child of its order's row.
	 */
	public static class MarketOrderNode implements TreeNode {
		public final MarketOrder marketOrder;

		MarketOrderNode(MarketOrder marketOrder) {
			this.marketOrder = marketOrder;
		}

		public MarketOrder getMarketOrder() {
			return marketOrder;
		}

		@Override
		public Pair getPair() {
			// The pair carries both the parent order and the market order, so isMarketOrder is
			// true for these rows.
			return new Pair(marketOrder.getOrder(), marketOrder);
		}
	}

	/**
	 * What a selected row stands for: an order alone, or a market order with the order that owns
	 * it. Equality compares both parts with Objects.equals, so two pairs for the same order and
	 * market order are equal even though getPair builds a new one on each call.
	 */
	public static class Pair {
		private final Order order;
		private final MarketOrder marketOrder;

		private Pair(Order order, MarketOrder marketOrder) {
			this.order = order;
			this.marketOrder = marketOrder;
		}

		public Order getOrder() {
			return order;
		}

		public MarketOrder getMarketOrder() {
			return marketOrder;
		}

		public boolean isMarketOrder() {
			if (marketOrder != null)
				return true;
			return false;
		}

		public boolean isOrder() {
			if (marketOrder == null)
				return true;
			return false;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Pair pair = (Pair) o;
			if (Objects.equals(order, pair.order) && Objects.equals(marketOrder, pair.marketOrder))
				return true;
			else
				return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(order, marketOrder);
		}
	}

	private final PresenterFactory presenterFactory;
	private final OrderPadPresenterFactory orderPadPresenterFactory;
	private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
	private final AppContext appContext;
	private final EventBus eventBus;
	private final Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider;
	private final Provider<ClientContext> clientContextProvider;
	/**
	 * True when the subject may not enter orders; it is read once in the constructor and not
	 * refreshed later.
	 */
	private final SimpleBooleanProperty notOrderEntryPermitted = new SimpleBooleanProperty();
	private MenuItem visibleColumnsMenu;
	private HasWidgetContextMenu hasWidgetContextMenu;
	/**
	 * Bound from outside through bindInstrumentTypeFilter and read by FilterBinding; a null value
	 * means no instrument type restriction.
	 */
	private final Property<InstrumentTypeFilterType> instrumentTypeFilterProperty = new SimpleObjectProperty<>();
	/**
	 * Bound through bindUnsolicitedFilter. A null value hides unsolicited orders, UNSOLICITED_ONLY
	 * shows only them, and any other value lets every order through.
	 */
	private final Property<UnsolicitedFilterType> unsolicitedFilterProperty = new SimpleObjectProperty<>();
	private FilteredTransformList<OrderLite> filteredOrders;
	private SortedTransformList<OrderLite> sortedOrders;
	/**
	 * Set in start and cleared in onStop; the page navigation methods use it, so they only work
	 * between those two calls.
	 */
	private PagingTransformList<OrderLite> pagedOrders;
	private TypeTransformList<Order,OrderLite> transformedOrders;
	private final IntegerProperty ordersCount = new SimpleIntegerProperty();
	/**
	 * Paging starts on page 0 with 25 orders per page; these values are read once, when start
	 * creates the paging list.
	 */
	private final IntegerProperty pageSize = new SimpleIntegerProperty(25);
	private final IntegerProperty page = new SimpleIntegerProperty(0);
	/**
	 * Root item of the orders table. Its children mirror transformedOrders position by position,
	 * which ordersChangeListener relies on when it inserts at the change's index.
	 */
	private final TreeItem<TreeNode> root = new TreeItem<>(new RootNode());

	/**
	 * Keeps the root's children in step with the paged list of orders. A removed order has its
	 * matching row found by identity, its listeners released through OrderNode.removed, and the
	 * row removed. Added orders get new rows inserted at the change's start index, so row
	 * positions follow list positions.
	 */
	private final ListChangeListener<Order> ordersChangeListener = c -> {
		while (c.next()) {
			if (c.wasRemoved()) {
				for (Order order : c.getRemoved()) {
					for (TreeItem<TreeNode> child : root.getChildren()) {
						if (child.getValue() instanceof OrderNode) {
							OrderNode orderNode = (OrderNode)child.getValue();
							if (order == orderNode.getOrder()) {
								orderNode.removed(child);
								root.getChildren().remove(child);
								// Only the first row holding this order is removed; the break also
								// stops iterating a child list that has just been modified.
								break;
							}
						}
					}
				}
			}
			if (c.wasAdded()) {
				List<TreeItem<TreeNode>> added = buildTreeNodes(c.getAddedSubList());
				root.getChildren().addAll(c.getFrom(), added);
			}
		}
	};

	@Inject
	public WorkingOrdersPresenter(WorkingOrdersView view,
								  OrdersData ordersData,
								  PresenterFactory presenterFactory,
								  OrderPadPresenterFactory orderPadPresenterFactory,
								  Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
								  AppContext appContext,
								  EventBus eventBus,
								  Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider,
								  Provider<ClientContext> clientContextProvider) {
		super(view);
		this.presenterFactory = presenterFactory;
		this.orderPadPresenterFactory = orderPadPresenterFactory;
		this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
		this.appContext = appContext;
		this.eventBus = eventBus;
		this.orderAllocationsPresenterProvider = orderAllocationsPresenterProvider;
		this.clientContextProvider = clientContextProvider;

		// Permission is checked against the Shiro subject current at construction time.
		this.notOrderEntryPermitted.set(!SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY));

		// Only the filtering stage is built here; the sorting and paging stages need the table's
		// sort order and are added in start.
		this.filteredOrders = getFilteredOrders(ordersData.getWorkingOrders());

		// Counts orders after filtering and before paging, so the total stays the same while the
		// user moves between pages.
		this.ordersCount.bind(Bindings.size(filteredOrders));

		TreeTableView<TreeNode> ordersTable = view.getOrdersTable();
		ordersTable.setRoot(root);
		// sorting is done by the sorted order list, not by the table
		ordersTable.setSortPolicy(table -> true);

		// Users who may enter orders start with the only-my-orders filter on; users who may not
		// start with it off.
		getView().onlyMyOrdersFlagProperty().set(!notOrderEntryPermitted().get());

	}

	/**
	 * The binding's current predicate is passed in when the list is created, and the list's
	 * predicate is then bound so any change to a filter criterion swaps in a new predicate. The
	 * binding is not kept in a field; onStop unbinds the predicate property.
	 */
	protected FilteredTransformList<OrderLite> getFilteredOrders(ObservableList<OrderLite> orders) {
		FilterBinding filterBinding = this.new FilterBinding();
		FilteredTransformList<OrderLite> filteredOrders = new FilteredTransformList<>(orders, OrderLite.ID_COMPARATOR, filterBinding.get());
		filteredOrders.predicateProperty().bind(filterBinding);  //remember to unbind
		return filteredOrders;
	}

	/**
	 * Same pattern as getFilteredOrders: the initial comparator comes from the binding's current
	 * value, and later changes to the sort columns or their sort types replace it through the
	 * bound comparator property.
	 */
	protected SortedTransformList<OrderLite> getFilteredSortedOrders(ObservableList<OrderLite> filteredOrders, ObservableList<TreeTableColumn<TreeNode, ?>> sortOrder) {
		ComparatorBinding comparatorBinding = new ComparatorBinding(sortOrder);
		SortedTransformList<OrderLite> sortedFilteredOrders = new SortedTransformList<>(filteredOrders, comparatorBinding.getValue());
		sortedFilteredOrders.comparatorProperty().bind(comparatorBinding);  //remember to unbind
		return sortedFilteredOrders;
	}

	@Override
	public void start(ViewDisplay viewDisplay) {
		WorkingOrdersView view = getView();
		viewDisplay.display(view);

		TreeTableView<TreeNode> ordersTable = view.getOrdersTable();
		// Builds the rest of the chain: filtered, then sorted by the table's sort columns, then
		// one page of it, then each OrderLite mapped to its Order.
		SortedTransformList<OrderLite> filteredSortedOrders = getFilteredSortedOrders(filteredOrders, ordersTable.getSortOrder());
		PagingTransformList<OrderLite> pagedSortedFilteredOrders = new PagingTransformList<>(filteredSortedOrders, page.get(), pageSize.get());
		TypeTransformList<Order,OrderLite> typeTransformList = new TypeTransformList<>(pagedSortedFilteredOrders, OrderLite::getOrder);

		pagedSortedFilteredOrders.pageProperty().unbindBidirectional(page);
		pagedSortedFilteredOrders.pageSizeProperty().unbindBidirectional(pageSize);

		view.firstPageDisabledProperty().bind(Bindings.not(pagedSortedFilteredOrders.hasFirstPageProperty()));
		view.previousPageDisabledProperty().bind(Bindings.not(pagedSortedFilteredOrders.hasPreviousPageProperty()));
		view.nextPageDisabledProperty().bind(Bindings.not(pagedSortedFilteredOrders.hasNextPageProperty()));
		view.lastPageDisabledProperty().bind(Bindings.not(pagedSortedFilteredOrders.hasLastPageProperty()));
		view.pageDescriptionProperty().bind(pagedSortedFilteredOrders.pageDescriptionProperty());

		// From here the tree follows the mapped page list; before this call the root has no
		// children.
		bindRootNode(typeTransformList);

		// Kept so onStop can unbind the comparator, the paging properties and the tree listener.
		sortedOrders = filteredSortedOrders;
		pagedOrders = pagedSortedFilteredOrders;
		transformedOrders = typeTransformList;

		getView().setAccountSearch(new SuggestBoxSearchCategory<>("Accounts", new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider), 15));
		getView().setInstrumentSearch(new SuggestBoxSearchCategory<>("Instruments", new InstrumentSearch(clientContextProvider), 15));
		// The adviser search is only set up when the view offers an adviser criterion;
		// FilterBinding makes the same check.
		if(getView().adviserCriterionProperty() != null) {
			getView().setAdviserSearch(new SuggestBoxSearchCategory<>("Advisers", new AdviserCodeSuggestBoxSearch(clientContextProvider), 15));
		}
	}

	/**
	 * Undoes the work of the constructor and start: bindings are released, the tree listener and
	 * node listeners are removed, and the list fields are set to null. After this, the paging
	 * methods and a further start would meet null fields.
	 */
	@Override
	public void onStop() {
		super.onStop();

		WorkingOrdersView view = getView();

		pagedOrders.pageProperty().unbindBidirectional(page);
		pagedOrders.pageSizeProperty().unbindBidirectional(pageSize);

		ordersCount.unbind();

		sortedOrders.comparatorProperty().unbind();
		filteredOrders.predicateProperty().unbind();

		view.firstPageDisabledProperty().unbind();
		view.previousPageDisabledProperty().unbind();
		view.nextPageDisabledProperty().unbind();
		view.lastPageDisabledProperty().unbind();
		view.pageDescriptionProperty().unbind();

		// Detaches the tree from the list and releases every order node's listeners before the
		// lists are dropped.
		unbindRootNode(transformedOrders);

		transformedOrders = null;
		pagedOrders = null;
		sortedOrders = null;
		filteredOrders = null;
	}


	/**
	 * Expands the root so order rows show, subscribes to list changes, and then replaces all
	 * existing children with rows for the current orders.
	 */
	private void bindRootNode(ObservableList<Order> orders) {
		root.setExpanded(true);
		orders.addListener(ordersChangeListener);
		root.getChildren().setAll(buildTreeNodes(orders));
	}

	/**
	 * Releases the listeners of every order row before clearing the children; clearing alone would
	 * leave those listeners attached to the orders.
	 */
	private void unbindRootNode(ObservableList<Order> orders) {
		orders.removeListener(ordersChangeListener);
		for (TreeItem<TreeNode> child : root.getChildren()) {
			if (child.getValue() instanceof OrderNode) {
				((OrderNode)child.getValue()).removed(child);
			}
		}
		root.getChildren().clear();
	}

	/**
	 * Builds one expanded row per order, keeping input order. Each node's inserted call attaches
	 * its market order rows straight away, so the returned items already hold their on-market
	 * children.
	 */
	private List<TreeItem<TreeNode>> buildTreeNodes(List<? extends Order> addedOrders) {
		List<TreeItem<TreeNode>> nodesToAdd = new ArrayList<>(addedOrders.size());
		for (Order order : addedOrders) {
			OrderNode orderNode = new OrderNode(order);
			TreeItem<TreeNode> orderTreeItem = new TreeItem<>(orderNode);
			orderTreeItem.setExpanded(true);
			nodesToAdd.add(orderTreeItem);
			orderNode.inserted(orderTreeItem);
		}
		return nodesToAdd;
	}

	public IntegerProperty getOrdersCount() {
		return ordersCount;
	}

	/**
	 * Requires start to have run; pagedOrders is null before start and after onStop.
	 */
	void firstPage() {
		pagedOrders.firstPage();
	}

	void previousPage() {
		pagedOrders.previousPage();
	}

	void nextPage() {
		pagedOrders.nextPage();
	}

	void lastPage() {
		pagedOrders.lastPage();
	}

	public void bindInstrumentTypeFilter(ObservableValue<InstrumentTypeFilterType> instrumentTypeFilter) {
		instrumentTypeFilterProperty.bind(instrumentTypeFilter);
	}

	public void bindUnsolicitedFilter(ObservableValue<UnsolicitedFilterType> unsolicitedFilter) {
		unsolicitedFilterProperty.bind(unsolicitedFilter);
	}

	public void setWidgetContextMenu(HasWidgetContextMenu hasWidgetContextMenu) {
		this.hasWidgetContextMenu = hasWidgetContextMenu;
	}

	/**
	 * When the widget becomes active, the current selection's instrument is posted again and the
	 * visible-columns menu is added; when it becomes inactive, that menu is taken away.
	 * setWidgetContextMenu must have been called first.
	 */
	public void setActive(boolean active) {
		if (active) {
			Pair selected = getView().getSelectedPair();
			// For a market order row the pair's order is the owning order, so selecting either
			// kind of row selects the same instrument.
			onSelectedOrderChanged(selected != null ? selected.getOrder() : null);
			installContextMenuItems();
		} else {
			uninstallContextMenuItems();
		}
	}

	/**
	 * Only a ConfigurableTreeTableView offers a visible-columns menu; for other tables nothing is
	 * added and visibleColumnsMenu keeps its previous value.
	 */
	private void installContextMenuItems() {
		ContextMenu contextMenu = hasWidgetContextMenu.getContextMenu();

		TreeTableView ordersTable = getView().getOrdersTable();
		if (ordersTable instanceof ConfigurableTreeTableView) {
			ConfigurableTreeTableView configurableTableView = (ConfigurableTreeTableView) ordersTable;

			visibleColumnsMenu = configurableTableView.getVisibleColumnsMenu(contextMenu);
			contextMenu.getItems().add(visibleColumnsMenu);
		}
	}

	/**
	 * Removes only the item this presenter added, and clears the field so a second call does
	 * nothing.
	 */
	private void uninstallContextMenuItems() {
		ContextMenu contextMenu = hasWidgetContextMenu.getContextMenu();

		if (visibleColumnsMenu != null) {
			contextMenu.getItems().remove(visibleColumnsMenu);
			visibleColumnsMenu = null;
		}
	}

	/**
	 * Posts an InstrumentSelectedEvent for the selected order's instrument. A single-leg order
	 * uses its leg's instrument; any other leg count uses the order's own instrument id. A null
	 * selection, or no instrument id, posts nothing.
	 */
	public void onSelectedOrderChanged(Order newSelection) {
		InstrumentId instrumentId = null;
		if (newSelection != null) {
			ObservableList<OrderLeg> orderLegs = newSelection.legsProperty();
			if (orderLegs.size() == 1) {
				instrumentId = orderLegs.iterator().next().getInstrumentId();
			} else {
				instrumentId = newSelection.getInstrumentId();
			}
		}

		if (instrumentId != null) {
			final ExchangeMarket exchangeMarket = newSelection.exchangeMarketProperty().getValue();
			final String currencyCode = newSelection.currencyCodeProperty().getValue();
			// For ASX or CXA orders the event names the AU market when the instrument is active
			// there in the order's currency, and otherwise names the order's own market. For
			// example, an ASX order whose instrument is active on AU is posted with AU.
			if ((exchangeMarket == ExchangeMarket.ASX) || (exchangeMarket == ExchangeMarket.CXA)) {
				if (newSelection.getInstrument() != null) {
					boolean isActiveOnAU = newSelection.getInstrument().isActiveOnExchangeMarket(ExchangeMarket.AU, currencyCode);
					fireASXOrCXAInstrumentCodeSelected(isActiveOnAU, instrumentId, exchangeMarket, currencyCode);
				} else {
					// instrumentId is reassigned above, so it cannot be captured by the anonymous
					// receiver; this effectively final copy is captured instead.
					final InstrumentId finalInstrumentId = instrumentId;
					// With no instrument loaded on the order, the AU check goes to the client
					// context, and the event is posted only when that request succeeds; a failure
					// posts nothing.
					clientContextProvider.get().isInstrumentCodeActive(instrumentId.getId(), ExchangeMarket.AU, currencyCode).fire(new AbstractReceiver<Boolean>() {
						@Override
						public void onSuccess(Boolean isActiveOnAU) {
							fireASXOrCXAInstrumentCodeSelected(isActiveOnAU, finalInstrumentId, exchangeMarket, currencyCode);
						}
					});
				}
			} else {
				// Orders on other markets are posted with their own market and currency unchanged.
				InstrumentCode instrumentCode = new InstrumentCode(instrumentId, exchangeMarket, currencyCode);
				eventBus.post(new InstrumentSelectedEvent(getWindow(), instrumentCode));
			}
		}
	}

	/**
	 * Builds the instrument code with AU instead of the order's market when isAUActive is true,
	 * then posts it for the window that contains this view.
	 */
	private void fireASXOrCXAInstrumentCodeSelected(boolean isAUActive, InstrumentId finalInstrumentId, ExchangeMarket exchangeMarket, String currencyCode) {
		InstrumentCode instrumentCode = new InstrumentCode(finalInstrumentId, isAUActive ? ExchangeMarket.AU : exchangeMarket, currencyCode);
		eventBus.post(new InstrumentSelectedEvent(getWindow(), instrumentCode));
	}

	/**
	 * Finds the window that holds this widget's view, so an event or dialog is tied to that
	 * window.
	 */
	private TradeMaxWindow getWindow() {
		return TradeMaxWindow.getWindowContainingChild(getView().asNode());
	}

	void showOrderAllocations(Order selectedOrder) {
		orderAllocationsPresenterProvider.get().start(selectedOrder, getWindow());
	}

	public void showOrderAuditEvents(Order order) {
		OrderAuditLogPresenter orderAuditLogPresenter = presenterFactory.getOrderAuditLogPresenter(order.getId());
		orderAuditLogPresenter.start(getView().asNode());
	}

	void showTMCViewer(Order order) {
		presenterFactory.getTMCViewerPresenter(order.getInstrumentId()).start(getView().asNode());
	}

	/**
	 * Checked against the current subject on every call, unlike notOrderEntryPermitted, which is
	 * fixed at construction.
	 */
	boolean canAllocate() {
		return SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_BULK_ORDER);
	}


	public ObservableBooleanValue notOrderEntryPermitted() {
		return notOrderEntryPermitted;
	}

	void newOrder(Order.OrderStyleType orderStyle) {
		orderPadPresenterFactory.getOrderPadPresenter().start(OrderPadParameters.newBuilder().orderStyle(orderStyle).build(), getView().asNode());
	}

	void newTMCOrder(Order.OrderStyleType orderStyle) {
		orderPadPresenterFactory.getTMCOrderPadPresenter().start(OrderPadParameters.newBuilder().orderStyle(orderStyle).build(), getView().asNode());
	}

	/**
	 * Single-leg orders open the standard amend pad; orders with any other number of legs open the
	 * TMC amend pad. The tick, clone and working-instruction actions below choose between pads in
	 * the same way.
	 */
	public void amendOrder(Order order) {
		if (order.legsProperty().size() == 1) {
			orderPadPresenterFactory.getAmendOrderPadPresenter().start(order, getView().asNode());
		} else {
			orderPadPresenterFactory.getTMCAmendOrderPadPresenter().start(order, getView().asNode());
		}
	}

	/**
	 * The boolean passed to the tick pad is true for a tick up and false for a tick down (see
	 * tickOrderDown).
	 */
	void tickOrderUp(Order order) {
		if (order.legsProperty().size() == 1) {
			orderPadPresenterFactory.getTickOrderPadPresenter().start(order, true, getView().asNode());
		} else {
			orderPadPresenterFactory.getTMCTickOrderPadPresenter().start(order, true, getView().asNode());
		}
	}

	void tickOrderDown(Order order) {
		if (order.legsProperty().size() == 1) {
			orderPadPresenterFactory.getTickOrderPadPresenter().start(order, false, getView().asNode());
		} else {
			orderPadPresenterFactory.getTMCTickOrderPadPresenter().start(order, false, getView().asNode());
		}
	}

	/**
	 * Cancelling uses one pad whatever the number of legs.
	 */
	public void cancelOrder(Order order) {
		orderPadPresenterFactory.getCancelOrderPadPresenter().start(order, getView().asNode());
	}

	void cloneOrder(Order order) {
		if (order.legsProperty().size() == 1) {
			orderPadPresenterFactory.getOrderPadPresenter().start(order, getView().asNode());
		} else {
			orderPadPresenterFactory.getTMCOrderPadPresenter().start(order, getView().asNode());
		}
	}

	void instructionWorkingSubmitOrder(Order order) {
		if (order.legsProperty().size() == 1) {
			orderPadPresenterFactory.getWorkingSubmitOrderPadPresenter().start(order, getView().asNode());
		} else {
			orderPadPresenterFactory.getTMCWorkingSubmitOrderPadPresenter().start(order, getView().asNode());
		}
	}

	/**
	 * Works on the market order's owning order; the leg count of that order decides between the
	 * standard and the TMC line pad.
	 */
	void instructionWorkingAlterOrderLine(MarketOrder marketOrder) {
		Order order = marketOrder.getOrder();
		if (order.legsProperty().size() == 1) {
			orderPadPresenterFactory.getWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getView().asNode());
		} else {
			orderPadPresenterFactory.getTMCWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getView().asNode());
		}
	}

	/**
	 * Deleting a line uses one pad whatever the order's leg count.
	 */
	void instructionWorkingDeleteOrderLine(MarketOrder marketOrder) {
		Order order = marketOrder.getOrder();
		orderPadPresenterFactory.getWorkingDeleteLineOrderPadPresenter().start(order, marketOrder, getView().asNode());
	}

	void instructionWorkingTickUpOrderLine(MarketOrder marketOrder) {
		Order order = marketOrder.getOrder();
		if (order.legsProperty().size() == 1) {
			orderPadPresenterFactory.getWorkingTickLineOrderPadPresenter().start(order, marketOrder, true, getView().asNode());
		} else {
			orderPadPresenterFactory.getTMCWorkingTickLineOrderPadPresenter().start(order, marketOrder, true, getView().asNode());
		}
	}

	void instructionWorkingTickDownOrderLine(MarketOrder marketOrder) {
		Order order = marketOrder.getOrder();
		if (order.legsProperty().size() == 1) {
			orderPadPresenterFactory.getWorkingTickLineOrderPadPresenter().start(order, marketOrder, false, getView().asNode());
		} else {
			orderPadPresenterFactory.getTMCWorkingTickLineOrderPadPresenter().start(order, marketOrder, false, getView().asNode());
		}
	}

	/**
	 * The value the only-my-orders filter compares with the logged-in user's id.
	 */
	private Integer getUserForMyOrderFilter(OrderLite order) {
		return order.getUserId();
	}

	/**
	 * Immutable snapshot of every filter criterion at the time it was made; FilterBinding creates
	 * a new one whenever a criterion changes. An order passes only if it meets every set
	 * criterion, and a null or empty criterion is skipped.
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

		private BaseOrderFilter(AccountProxy accountFilter,
								InstrumentSearchResultProxy instrumentFilter,
								boolean onlyMyOrdersFilter,
								AdviserCodeIdProxy adviserCodeFilter,
								Order.SideType sideFilter,
								OrderMarketType marketTypeFilter,
								InstrumentTypeFilterType instrumentTypeFilter,
								UnsolicitedFilterType unsolicitedFilter,
								Integer userId,
								String crossReferenceFilter,
								String orderNoFilter) {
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
		}

		@Override
		public boolean test(OrderLite order) {
			// An account criterion with no account id does not restrict anything.
			if (accountFilter != null) {
				AccountIdProxy accountIdFilter = accountFilter.getAccountId();
				if (accountIdFilter != null) {
					if (!accountIdFilter.equals(order.getAccountIdProxy())) {
						return false;
					}
				}
			}
			if (instrumentFilter != null) {
				// Matches when any leg of the order has the searched instrument, so a multi-leg
				// order shows if one of its legs matches.
				if (!containsInstrument(order, InstrumentId.forId(instrumentFilter.getInstrumentId()))) {
					return false;
				}
			}
			if (onlyMyOrdersFilter) {
				// userId comes from the app context when the predicate is built, and is compared
				// with the order's user id through equals.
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
				if (marketTypeFilter != OrderMarketTypeMapper.getOrderMarketType(order.getExchangeMarket())) {
					return false;
				}
			}
			if (instrumentTypeFilter != null) {
				// OPTIONS_ONLY keeps options and EXCLUDE_OPTIONS drops them; any other value lets
				// every order through.
				switch (instrumentTypeFilter) {
					case OPTIONS_ONLY: {
						if (!order.isOption()) {
							return false;
						}
					}
					break;

					case EXCLUDE_OPTIONS: {
						if (order.isOption()) {
							return false;
						}
					}
					break;
				}
			}
			// With no unsolicited filter set, unsolicited orders are hidden, so the default view
			// shows solicited orders only.
			if (unsolicitedFilter == null) {
				if (order.isUnsolicited()) {
					return false;
				}
			} else {
				if (unsolicitedFilter == UnsolicitedFilterType.UNSOLICITED_ONLY) {
					if (!order.isUnsolicited()) {
						return false;
					}
				}
			}
			// The criterion arrives lower-cased and trimmed from FilterBinding, and the client
			// reference is lower-cased here, so the match ignores case and may fall anywhere in
			// the reference. For example, "abc" matches a reference of "XABCY". An order with no
			// reference fails once a criterion is given.
			if (!Strings.isNullOrEmpty(crossReferenceFilter)) {
				String clientReference = order.getClientReference();
				if ((clientReference == null) || !clientReference.toLowerCase().contains(crossReferenceFilter)) {
					return false;
				}
			}
			if (!Strings.isNullOrEmpty(orderNoFilter)) {
				// Prefix match on the decimal order id: a criterion of "12" keeps order 123 and
				// order 1200 but drops order 312.
				if (!String.valueOf(order.getId()).startsWith(orderNoFilter)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Checks each leg in turn and stops at the first leg with the searched instrument; an
		 * order with no legs never matches.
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
	 * Comparator for the sorted order list, built from the table's sort columns. It becomes
	 * invalid when a column is added to or removed from the sort order, or when a sorting column's
	 * sort type changes.
	 */
	private static class ComparatorBinding extends ObjectBinding<Comparator<? super OrderLite>> {

		private final ObservableList<TreeTableColumn<TreeNode, ?>> sortOrder;
		private final InvalidationListener invalidationListener = observable -> invalidate();
		/**
		 * Moves the sort-type listener from removed columns to added ones, so only columns in the
		 * sort order are watched, and then invalidates once per change event.
		 */
		private final ListChangeListener<TreeTableColumn<TreeNode, ?>> listChangeListener = c -> {
			boolean invalid = false;
			while (c.next()) {
				if (c.wasRemoved()) {
					invalid = true;
					for (TreeTableColumn<TreeNode, ?> removed : c.getRemoved()) {
						removed.sortTypeProperty().removeListener(invalidationListener);
					}
				}
				if (c.wasAdded()) {
					invalid = true;
					for (TreeTableColumn<TreeNode, ?> added : c.getAddedSubList()) {
						added.sortTypeProperty().addListener(invalidationListener);
					}
				}
			}
			if (invalid) {
				invalidate();
			}
		};

		/**
		 * Attaches the sort-type listener to columns already in the sort order, since the list
		 * listener only sees later changes.
		 */
		ComparatorBinding(ObservableList<TreeTableColumn<TreeNode, ?>> sortOrder) {
			this.sortOrder = sortOrder;
			sortOrder.addListener(listChangeListener);
			for (TreeTableColumn<TreeNode, ?> column : sortOrder) {
				column.sortTypeProperty().addListener(invalidationListener);
			}
		}

		/**
		 * Detaches the list listener and every sort-type listener so the columns no longer hold
		 * this binding.
		 */
		@Override
		public void dispose() {
			super.dispose();
			sortOrder.removeListener(listChangeListener);
			for (TreeTableColumn<TreeNode, ?> column : sortOrder) {
				column.sortTypeProperty().removeListener(invalidationListener);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Comparator<? super OrderLite> computeValue() {
			Comparator<OrderLite> combined = null;
			for (TreeTableColumn<TreeNode, ?> column : sortOrder) {
				if ((column.getSortType() != null) && column.isSortable()) {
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
			// Ending on the order id breaks ties, so orders that compare equal on every column
			// keep a fixed order.
			return combined != null ? combined.thenComparingInt(OrderLite::getId) : OrderLite.ID_COMPARATOR;
		}

	}

	/**
	 * Predicate that is recomputed whenever any filter criterion changes, whether held by this
	 * presenter or by the view. It is an inner class so it can read the presenter's filter
	 * properties and user id.
	 */
	private class FilterBinding extends ObjectBinding<Predicate<OrderLite>> {
		/**
		 * Captured when the binding is created; bind and unbind must use the same view so the
		 * properties match.
		 */
		private final WorkingOrdersView view = WorkingOrdersPresenter.this.getView();

		private FilterBinding() {
			bind(instrumentTypeFilterProperty);
			bind(unsolicitedFilterProperty);
			bind(view.sideProperty());
			bind(view.marketTypeProperty());
			bind(view.accountFilterProperty());
			bind(view.instrumentCriterionProperty());
			bind(view.onlyMyOrdersFlagProperty());
			// The adviser criterion is optional in the view; it is only bound when present, and
			// computeValue makes the same check.
			if (view.adviserCriterionProperty() != null) {
				bind(view.adviserCriterionProperty());
			}
			bind(view.crossReferenceCriterionProperty());
			bind(view.orderNoCriterionProperty());
		}

		/**
		 * Mirrors the constructor's bind calls, releasing every dependency including the optional
		 * adviser one.
		 */
		@Override
		public void dispose() {
			unbind(instrumentTypeFilterProperty);
			unbind(unsolicitedFilterProperty);
			unbind(view.sideProperty());
			unbind(view.marketTypeProperty());
			unbind(view.accountFilterProperty());
			unbind(view.instrumentCriterionProperty());
			unbind(view.onlyMyOrdersFlagProperty());
			if (view.adviserCriterionProperty() != null) {
				unbind(view.adviserCriterionProperty());
			}
			unbind(view.crossReferenceCriterionProperty());
			unbind(view.orderNoCriterionProperty());
		}

		@Override
		protected Predicate<OrderLite> computeValue() {

			AccountProxy accountFilter = view.accountFilterProperty().get();
			InstrumentSearchResultProxy instrumentFilter = view.instrumentCriterionProperty().get();
			boolean onlyMyOrdersFilter = view.onlyMyOrdersFlagProperty().get();
			AdviserCodeIdProxy filterAdviserCodeId = null;
			if (view.adviserCriterionProperty() != null) {
				if (view.adviserCriterionProperty().get() != null) {
					AdviserCodeProxy adviserCode = view.adviserCriterionProperty().get();
					filterAdviserCodeId = adviserCode.getAdviserCodeId();
				}
			}
			Order.SideType filterSide = view.sideProperty().getValue();
			OrderMarketType filterMarket = view.marketTypeProperty().getValue();
			InstrumentTypeFilterType instrumentTypeFilterType = instrumentTypeFilterProperty.getValue();
			UnsolicitedFilterType unsolicitedFilterType = unsolicitedFilterProperty.getValue();
			String crossReferenceFilter = view.crossReferenceCriterionProperty().get();
			if (crossReferenceFilter != null) {
				// Lower-cased and trimmed once here so BaseOrderFilter can compare it with
				// lower-cased client references without redoing this for each order.
				crossReferenceFilter = crossReferenceFilter.toLowerCase().trim();
			}
			String orderNoFilter = view.orderNoCriterionProperty().get();
			if (orderNoFilter != null) {
				// Only trimmed, because order ids are compared as digit strings; a criterion of
				// only spaces becomes empty and then filters nothing.
				orderNoFilter = orderNoFilter.trim();
			}
			Predicate<OrderLite> base = new BaseOrderFilter(accountFilter,
															 instrumentFilter,
															 onlyMyOrdersFilter,
															 filterAdviserCodeId,
															 filterSide,
															 filterMarket,
															 instrumentTypeFilterType,
															 unsolicitedFilterType,
															 appContext.getUserId().getId(),
															 crossReferenceFilter,
															 orderNoFilter);
			return base;
		}
	}
}
