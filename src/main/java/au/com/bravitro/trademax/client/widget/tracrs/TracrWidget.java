/*
 * Shows a table of live price data for TRACR instruments on the CXA market, with order and alert
 * actions for the selected row. Each showing builds a new table over the shared row list. It then
 * searches for up to 200 instrument codes and subscribes to each one; every subscription appends a
 * row when its data arrives. It also re-applies any saved sort, column order and visibility specs.
 * Hiding reverses this: it unsubscribes every handle, clears the rows, captures the specs and
 * detaches the selection listener, and then the table is destroyed. The specs persist in the
 * widget context user data: onInit loads them and widgetContextWillSave writes them.
 */
package au.com.bravitro.trademax.client.widget.tracrs;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.InstrumentCodeSearchResultProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertTypeProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.security.ClientOrderTypePermission;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.AlertManagementContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.alerts.price.compact.CompactPriceVolumeAlertPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class TracrWidget extends AbstractWidget {
	/**
	 * Rows backing the table; each new TracrTableView is built over this same list, so it outlives
	 * individual showings and is emptied on hide.
	 */
	private final ObservableList<InstrumentPriceData> tracrItems = FXCollections.observableArrayList();

	private final EventBus eventBus;
	private final InstrumentPriceDataSubscriptionManager subscriptionManager;
	private final Provider<AlertManagementContext> alertManagementContextProvider;
	private final Provider<CompactPriceVolumeAlertPresenter> alertPresenterProvider;
	private final Provider<OrderPadPresenter> orderPadPresenterProvider;
	private final Provider<ClientContext> clientContextProvider;

	/**
	 * One handle per subscribed instrument code, kept so that hiding can release each
	 * subscription.
	 */
	private final Map<InstrumentCode, SubscriptionHandle> handles = new HashMap<InstrumentCode, SubscriptionHandle>();
	/**
	 * Null until viewWillShow and again after viewDidHide.
	 */
	private TracrTableView tableView;

	private ContextMenu contextMenu;

	/**
	 * Table state strings produced and consumed by TableViewSortUtil; null means nothing was
	 * saved, and the table keeps its defaults.
	 */
	private String sortSpec;
	private String orderSpec;
	private String visibleColumnSpec;

	/**
	 * Keys under which the three specs are stored in the widget context user data.
	 */
	private static final String SORTING_KEY = "ColumnSort";
	private static final String ORDERING_KEY = "OrderSort";
	private static final String VISIBLE_KEY = "VisibleColumns";

	/**
	 * Show up to 200 tracrs.
	 */
	public static final int MAX_TRACR_RESULTS = 200;

	/**
	 * Runs on every selection change and passes the new selection, which is null when nothing is
	 * selected.
	 */
	private final ChangeListener<InstrumentPriceData> selectedItemsListener = new ChangeListener<InstrumentPriceData>() {
		@Override
		public void changed(
				final ObservableValue<? extends InstrumentPriceData> observableValue,
				final InstrumentPriceData tracr, final InstrumentPriceData selectedTracr) {
			updateTableContextMenu(selectedTracr);
		}
	};

	/**
	 * Constructor for {@link TracrWidget}.
	 * 
	 * @param eventBus The event bus to be used for sending and receiving events.
	 */
	@Inject
	public TracrWidget(final EventBus eventBus,
			final InstrumentPriceDataSubscriptionManager subscriptionManager,
			final Provider<AlertManagementContext> alertManagementContextProvider,
			final Provider<CompactPriceVolumeAlertPresenter> alertPresenterProvider,
			final Provider<OrderPadPresenter> orderPadPresenterProvider,
			final Provider<ClientContext> clientContextProvider) {
		super(WidgetType.WIDGET_TRACRS);
		this.eventBus = eventBus;
		this.subscriptionManager = subscriptionManager;
		this.alertManagementContextProvider = alertManagementContextProvider;
		this.alertPresenterProvider = alertPresenterProvider;
		this.orderPadPresenterProvider = orderPadPresenterProvider;
		this.clientContextProvider = clientContextProvider;
		super.initWidget(null);
	}

	@Override
	public Node getNode() {
		return tableView;
	}

	@Override
	public void viewWillShow() {
		// A fresh table per showing; rows added to tracrItems by the subscriptions appear in it.
		tableView = new TracrTableView(tracrItems);
	}

	@Override
	public void viewDidShow() {
		// The listener is attached first so that later selections rebuild the menu; the direct
		// call then sets the menu for the current selection, or removes it if there is none.
		tableView.getSelectionModel().selectedItemProperty().addListener(selectedItemsListener);
		updateTableContextMenu(tableView.getSelectionModel().selectedItemProperty().getValue());
		// The subscription request is asynchronous, so the specs below are applied while rows are
		// still arriving.
		subscribeTracrs();
		// Each spec is applied only if one was loaded in onInit or captured on the last hide.
		if (orderSpec != null) {
			TableViewSortUtil.setOrderSpec(tableView, orderSpec);
		}
		if (sortSpec != null) {
			TableViewSortUtil.setSortSpec(tableView, sortSpec);
		}
		if (visibleColumnSpec != null) {
			TableViewSortUtil.setVisibleSpec(tableView, visibleColumnSpec);
		}
	}

	private void subscribeTracrs() {
		// Searches for codes matching "TC", returning at most MAX_TRACR_RESULTS results, limited
		// to the TRACR type on the CXA market.
		final Request<List<InstrumentCodeSearchResultProxy>> request = clientContextProvider.get()
				.searchInstrumentCodes("TC", MAX_TRACR_RESULTS, false,
						Collections.singleton(InstrumentType.TRACR),
						Collections.singleton(ExchangeMarket.CXA));
		request.fire(new AbstractReceiver<List<InstrumentCodeSearchResultProxy>>() {
			@Override
			public void onSuccess(List<InstrumentCodeSearchResultProxy> response) {
				// Each result becomes one subscription; its row is added only when the
				// subscriber's subscribed callback runs, so the table fills as data is delivered.
				for (InstrumentCodeSearchResultProxy resultProxy : response) {
					final InstrumentCode instrumentCode = createInstrumentCode(resultProxy);
					final SubscriptionHandle handle = subscriptionManager.subscribe(instrumentCode, new Subscriber<InstrumentCode, InstrumentPriceData>() {
						@Override
						public void subscribed(InstrumentCode instrumentCode, InstrumentPriceData instrumentPriceData) {
							tracrItems.add(instrumentPriceData);
						}
					});
					// Stored by code so that unsubscribeTracrs can release this subscription.
					handles.put(instrumentCode, handle);
				}
			}
		});
	}

	private void unsubscribeTracrs() {
		// Releases every subscription created by subscribeTracrs.
		for (Map.Entry<InstrumentCode, SubscriptionHandle> entry : handles.entrySet()) {
			entry.getValue().unsubscribe();
		}
		// Cleared after unsubscribing, so the next showing starts with no handles and no rows.
		handles.clear();
		tracrItems.clear();
	}

	private InstrumentCode createInstrumentCode(final InstrumentCodeSearchResultProxy proxy) {
		// The key combines the result's instrument id, exchange market and currency code.
		return new InstrumentCode(InstrumentId.forId(proxy.getInstrumentId()), proxy.getExchangeMarket(), proxy.getCurrencyCode());
	}

	@Override
	public void viewWillHide() {
		// Specs are read from tableView here because viewDidHide destroys it and nulls the field
		// right after.
		unsubscribeTracrs();
		sortSpec = TableViewSortUtil.getSortSpec(tableView);
		orderSpec = TableViewSortUtil.getOrderSpec(tableView);
		visibleColumnSpec = TableViewSortUtil.getVisibleSpec(tableView);
		cleanUpContextMenu();
		// Removing the listener stops the discarded table from posting selection events or
		// rebuilding menus.
		cleanupTableContextMenu();
	}

	@Override
	public void viewDidHide() {
		TableViewUtil.destroy(tableView);
		// From here on, tableView is null, so widgetContextWillSave falls back to the specs
		// captured in viewWillHide.
		tableView = null;
	}

	@Override
	protected void onInit(final WidgetContext context) {
		// Any of the three may be null if no value was saved.
		sortSpec = context.getUserData(SORTING_KEY);
		orderSpec = context.getUserData(ORDERING_KEY);
		visibleColumnSpec = context.getUserData(VISIBLE_KEY);
	}

	@Override
	public void widgetContextWillSave() {
		// While the table exists its live state is read; otherwise the values from viewWillHide or
		// onInit are written unchanged.
		if (this.tableView != null) {
			sortSpec = TableViewSortUtil.getSortSpec(tableView);
			orderSpec = TableViewSortUtil.getOrderSpec(tableView);
			visibleColumnSpec = TableViewSortUtil.getVisibleSpec(tableView);
		}

		getContext().setUserData(SORTING_KEY, sortSpec);
		getContext().setUserData(ORDERING_KEY, orderSpec);
		getContext().setUserData(VISIBLE_KEY, visibleColumnSpec);
	}

	@Override
	public void destroy() {
		super.destroy();
		cleanUpContextMenu();

		getSubTitleProperty().unbind();

		TableViewUtil.destroy(tableView);
	}

	/**
	 * Removes any binding on the context menu for this widget.
	 */
	private void cleanUpContextMenu() {
		// With no context menu set, there is nothing to clean up.
		if (this.contextMenu != null) {
			final ObservableList<MenuItem> items = this.contextMenu.getItems();

			for (MenuItem item : items) {
				cleanupMenuItem(item);
			}
		}
	}

	/**
	 * Walks nested Menu items depth-first, so the children of a submenu are cleaned before the
	 * submenu itself; each item's text binding is removed and any Disposable item is disposed.
	 */
	private void cleanupMenuItem(MenuItem item) {
		if (item instanceof Menu) {
			final Menu menu = (Menu)item;

			for (MenuItem menuItem : menu.getItems()) {
				cleanupMenuItem(menuItem);
			}
		}

		item.textProperty().unbind();

		if (item instanceof Disposable) {
			final Disposable disposable = (Disposable)item;
			disposable.dispose();
		}
	}

	private void cleanupTableContextMenu() {
		tableView.getSelectionModel().selectedItemProperty().removeListener(selectedItemsListener);
	}

	/**
	 * The menu is built for the selection at the moment it changes, but each handler reads the
	 * selection again when clicked.
	 */
	private ContextMenu createTableContextMenu() {
		final ContextMenu tableContextMenu = new ContextMenu();

		// The order item is offered only when canPlaceOrder allows it for the selected row.
		if (canPlaceOrder(tableView.getSelectionModel().getSelectedItem())) {
			tableContextMenu.getItems().add(createMenuItem("Place Order", new EventHandler<ActionEvent>() {
				@Override
				public void handle(final ActionEvent actionEvent) {
					final InstrumentPriceData instrumentPriceData = tableView.getSelectionModel().getSelectedItem();
					// Opens the order pad for the row's instrument id, exchange market and
					// currency, anchored to this widget's node.
					orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
							.instrumentId(instrumentPriceData.getInstrumentId())
							.exchangeMarket(instrumentPriceData.getExchangeMarket())
							.currencyCode(instrumentPriceData.getCurrencyCode())
							.build(), getNode());
				}
			}));
		}

		tableContextMenu.getItems().add(createMenuItem("Create News Alert", new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent actionEvent) {
				final InstrumentPriceData selectedItem = tableView.getSelectionModel().getSelectedItem();
				final Instrument instrument = selectedItem.getInstrument();
				// With no instrument, no alert is sent; the notification is posted only after the
				// server request succeeds.
				if (instrument != null) {
					final String description = instrument.getSecurityAndExchangeCode();

					final Request<Void> request = alertManagementContextProvider.get()
							.addAlert(createNewsAlert(instrument));
					request.fire(new AbstractReceiver<Void>() {
						@Override
						public void onSuccess(Void response) {
							eventBus.post(new ShowNotificationEvent(description, "News alert successfully created."));
						}
					});
				}
			}
		}));

		tableContextMenu.getItems().add(createMenuItem("Create Price Alert", new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent actionEvent) {
				final InstrumentPriceData selectedItem = tableView.getSelectionModel().getSelectedItem();
				final InstrumentId instrumentId = selectedItem.getInstrumentId();
				// The presenter is prefilled with the instrument id, its security and exchange
				// code, and the last price; the notification is posted only when the presenter
				// reports done.
				if (instrumentId != null) {
					final BigDecimal lastPrice = selectedItem.lastProperty().get();
					final String description = selectedItem.getInstrument().getSecurityAndExchangeCode();
					alertPresenterProvider.get()
							.setInstrument(instrumentId.getId(), description, lastPrice)
							.callback(new CompactPriceVolumeAlertPresenter.Callback()  {
								@Override
								public void done() {
									eventBus.post(new ShowNotificationEvent(description, "Price alert successfully created."));
								}
							}).start(getNode());
				}
			}
		}));

		return tableContextMenu;
	}

	/**
	 * A null row returns false. Otherwise the subject needs both the order-entry permission and an
	 * order-type permission built from the row's exchange market, with its other two fields null.
	 */
	private boolean canPlaceOrder(InstrumentPriceData instrumentPriceData) {
		if (instrumentPriceData == null) {
			return false;
		}
		final ClientOrderTypePermission orderDestinationPermission = new ClientOrderTypePermission(
				instrumentPriceData.getExchangeMarket(), null, null);
		final Subject subject = SecurityUtils.getSubject();
		if (subject.isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY) && subject.isPermitted(orderDestinationPermission)) {
			return true;
		}
		return false;
	}

	/**
	 * A non-null selection posts an instrument-selected event for this window and replaces the
	 * menu with a freshly built one; null removes the menu.
	 */
	private void updateTableContextMenu(final InstrumentPriceData newValue) {
		if (newValue != null) {
			eventBus.post(new InstrumentSelectedEvent(getTradeMaxWindow(), newValue.getInstrumentCode()));
			tableView.setContextMenu(createTableContextMenu());
		} else {
			tableView.setContextMenu(null);
		}
	}

	/**
	 * Builds an active COMPANY_NEWS alert for the instrument id; for a security and exchange code
	 * X, the description becomes "X Company News".
	 */
	private AlertProxy createNewsAlert(final Instrument instrument) {
		final AlertProxy alert = EntityProxy.createProxy(AlertProxy.class);
		alert.activeProperty().setValue(true);
		alert.alertTypeProperty().setValue(AlertTypeProxy.COMPANY_NEWS);
		final String description = instrument.getSecurityAndExchangeCode();
		alert.descriptionProperty().setValue(String.format("%s Company News", description));
		alert.instrumentIdProperty().setValue(instrument.getInstrumentId().getId());
		return alert;
	}

	/**
	 * Wraps a label and an action handler in a plain menu item.
	 */
	private MenuItem createMenuItem(final String text, final EventHandler action) {
		final MenuItem menuItem = new MenuItem(text);
		menuItem.setOnAction(action);
		return menuItem;
	}
}
