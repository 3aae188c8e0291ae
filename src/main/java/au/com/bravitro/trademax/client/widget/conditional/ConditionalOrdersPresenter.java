/*
 * Presents the conditional orders table. It builds a live filtered list over the shared
 * conditional order data, in which each order's visibility is a binding that is recomputed when
 * the order's instrument or status changes or when any of the view's filter controls change. The
 * number of visible orders is exposed as a property. start displays the view, installs the list in
 * the table with its sort order kept, attaches a listener that re-sorts after item changes, and
 * sets up three search categories. Row actions look up an order's relationship and hand it to an
 * order pad presenter from the factory, or post a ShowOrderEvent on the event bus.
 */
package au.com.bravitro.trademax.client.widget.conditional;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.conditional.ClientAccount;
import au.com.bravitro.trademax.client.conditional.ClientAccountId;
import au.com.bravitro.trademax.client.conditional.ClientAdviserCodeId;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrderRelationship;
import au.com.bravitro.trademax.client.conditional.ClientOrderLeg;
import au.com.bravitro.trademax.client.conditional.ConditionalOrdersData;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.filter.FilteredList;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orders.OrdersPresenterChild;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;

public class ConditionalOrdersPresenter extends AbstractFXPresenter<ConditionalOrdersView> implements
		OrdersPresenterChild {

	private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
	private final Provider<ClientContext> clientContextProvider;
	private final ConditionalOrdersData conditionalOrdersData;
	private final AppContext appContext;
	private final ConditionalOrdersPresenterFactory conditionalOrdersPresenterFactory;
	private final EventBus eventBus;

	/**
	 * Created once, in the constructor. The same instance becomes the table's items in
	 * onViewDisplayed and is the source of ordersCount.
	 */
	private final ObservableList<ClientConditionalOrder> filteredList;
	private final IntegerProperty ordersCount = new SimpleIntegerProperty();
	/**
	 * Holds the listener handle added in onViewDisplayed. It is null whenever no listener is
	 * attached.
	 */
	private RemoveHandler ordersListChangedRemoveHandle;

	@Inject
	public ConditionalOrdersPresenter(ConditionalOrdersView view,
			Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
			Provider<ClientContext> clientContextProvider, ConditionalOrdersData conditionalOrdersData,
			AppContext appContext, ConditionalOrdersPresenterFactory conditionalOrdersPresenterFactory,
			EventBus eventBus) {
		super(view);

		this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
		this.clientContextProvider = clientContextProvider;
		this.conditionalOrdersData = conditionalOrdersData;
		this.appContext = appContext;
		this.conditionalOrdersPresenterFactory = conditionalOrdersPresenterFactory;
		this.eventBus = eventBus;

		// getConditionalOrders and filterOrders are overridable and run inside this constructor,
		// before any subclass constructor body. Overrides must therefore not depend on subclass
		// fields.
		filteredList = filterOrders(getConditionalOrders());
		// The count follows the filtered list's size, not the full data. For example, 10 orders of
		// which 3 pass the filters give 3.
		ordersCount.bind(Bindings.size(filteredList));
	}

	@Override
	public void start(ViewDisplay viewDisplay) {
		// The view is displayed and started before onViewDisplayed installs the items and the
		// re-sort listener. The search categories are attached last.
		viewDisplay.display(getView());
		getView().onStart();
		onViewDisplayed();
		getView().setAccountSearch(
				new SuggestBoxSearchCategory("Accounts", new BackOfficeAccountSuggestBoxSearch(
						backOfficeAccountContextProvider), 15));
		// Instrument suggestions are limited to equity, index and ETF instruments. All three
		// categories pass the same third argument.
		getView().setInstrumentSearch(
				new SuggestBoxSearchCategory("Instruments", new InstrumentSearch(clientContextProvider)
						.setInstrumentTypes(EnumSet.of(InstrumentType.EQUITY, InstrumentType.INDEX,
								InstrumentType.ETF)), 15));
		getView().setAdviserSearch(
				new SuggestBoxSearchCategory("Advisers", new AdviserCodeSuggestBoxSearch(clientContextProvider),
						15));
	}

	@Override
	public void onStop() {
		// Teardown order: the listener is removed, the count is unbound, the table's items are
		// disposed when that list implements Disposable, and then the view is stopped.
		super.onStop();
		removeOrdersListRemoveHandle();
		ordersCount.unbind();
		ObservableList<ClientConditionalOrder> items = getView().getConditionalOrdersTable().getItems();
		if (items instanceof Disposable) {
			((Disposable) items).dispose();
		}
		getView().onStop();
	}

	/**
	 * Safe to call twice, because the handle is cleared after removal, so a later call finds null
	 * and does nothing.
	 */
	protected void removeOrdersListRemoveHandle() {
		if (ordersListChangedRemoveHandle != null) {
			ordersListChangedRemoveHandle.remove();
			ordersListChangedRemoveHandle = null;
		}
	}

	protected void onViewDisplayed() {
		setItemsInView(filteredList);

		// Each change to the table's items schedules one deferred re-sort. Several changes before
		// the first one runs will each schedule their own.
		ordersListChangedRemoveHandle = ListenerUtils.addListener(getView().getConditionalOrdersTable()
				.getItems(), new ListChangeListener<ClientConditionalOrder>() {
			// Kept per listener. It is true only while a scheduled re-sort runs, so list changes
			// caused by that sort are ignored instead of scheduling yet another re-sort.
			private boolean isSorting = false;

			@Override
			public void onChanged(Change<? extends ClientConditionalOrder> change) {
				if (!isSorting) {
					// runLater moves the sort onto the FX application thread after the current
					// change notification has finished.
					Platform.runLater(new Runnable() {

						@Override
						public void run() {
							isSorting = true;
							try {
								getView().reSortConditionalOrdersTable();
							} finally {
								isSorting = false;
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Adds no entries and reports false for the menu.
	 */
	public boolean configureContextMenu(ContextMenu menu) {
		return false;
	}

	public IntegerProperty getOrdersCount() {
		return ordersCount;
	}

	/**
	 * Replace, cancel and clone share one pattern: the relationship is found by the order's
	 * relationship id and passed, with the view's node, to the order pad presenter. A null order
	 * fails at getRelationshipId.
	 */
	public void replaceConditionalOrder(ClientConditionalOrder selectedConditionalOrder) {
		final ClientConditionalOrderRelationship conditionalOrderRelationship = conditionalOrdersData
				.getConditionalOrderRelationship(selectedConditionalOrder.getRelationshipId());
		conditionalOrdersPresenterFactory.getConditionalOrderRelationshipOrderPadPresenter()
				.replaceConditionalOrder(conditionalOrderRelationship, getView().asNode());
	}

	public void cancelConditionalOrder(ClientConditionalOrder selectedConditionalOrder) {
		final ClientConditionalOrderRelationship conditionalOrderRelationship = conditionalOrdersData
				.getConditionalOrderRelationship(selectedConditionalOrder.getRelationshipId());
		conditionalOrdersPresenterFactory.getConditionalOrderRelationshipOrderPadPresenter()
				.cancelConditionalOrder(conditionalOrderRelationship, getView().asNode());
	}

	public void cloneConditionalOrder(ClientConditionalOrder selectedConditionalOrder) {
		final ClientConditionalOrderRelationship conditionalOrderRelationship = conditionalOrdersData
				.getConditionalOrderRelationship(selectedConditionalOrder.getRelationshipId());
		conditionalOrdersPresenterFactory.getConditionalOrderRelationshipOrderPadPresenter()
				.cloneConditionalOrder(conditionalOrderRelationship, getView().asNode());
	}

	/**
	 * Starts the order pad with only the view's node and no relationship, for a new order.
	 */
	public void createConditionalOrder() {
		conditionalOrdersPresenterFactory.getConditionalOrderRelationshipOrderPadPresenter().start(
				getView().asNode());
	}

	protected ObservableList<ClientConditionalOrder> getConditionalOrders() {
		return conditionalOrdersData.getConditionalOrders();
	}

	protected void setItemsInView(ObservableList<ClientConditionalOrder> transformedList) {
		// keeps the table's sort order across the change of its items
		List<TableColumn<ClientConditionalOrder, ?>> sortOrder = new ArrayList<>(getView()
				.getConditionalOrdersTable().getSortOrder());
		// The sort columns were copied before this call, so they survive the change of the items
		// list.
		getView().getConditionalOrdersTable().setItems(transformedList);
		getView().getConditionalOrdersTable().getSortOrder().addAll(sortOrder);
		// Re-sorting straight away puts the new items in the restored order without waiting for a
		// change.
		getView().reSortConditionalOrdersTable();
	}

	/**
	 * Each order in the source list gets its own ConditionalOrderVisibleBinding as its element
	 * binding.
	 */
	protected ObservableList<ClientConditionalOrder> filterOrders(
			ObservableList<ClientConditionalOrder> ordersList) {
		return new FilteredList<ClientConditionalOrder>(ordersList) {
			@Override
			protected BooleanBinding createElementBinding(ClientConditionalOrder clientConditionalOrder) {
				return new ConditionalOrderVisibleBinding(clientConditionalOrder);
			}
		};
	}

	public void onSelectedConditionalOrderChanged(@SuppressWarnings("unused") ClientConditionalOrder selectedItem) {
	}

	@Override
	public void setActive(@SuppressWarnings("unused") boolean active) {
	}

	/**
	 * Starts an events presenter built from this order's event list, anchored to the view's node.
	 */
	public void showEvents(ClientConditionalOrder selectedConditionalOrder) {
		conditionalOrdersPresenterFactory
				.getConditionalOrderEventsPresenter(selectedConditionalOrder.getEvents()).start(getView().asNode());
	}

	/**
	 * Posts nothing when there is no selection or the order has no order id. Otherwise the event
	 * carries this presenter as its source, so subscribers can tell who asked.
	 */
	public void showOrder(ClientConditionalOrder selectedConditionalOrder) {
		if (selectedConditionalOrder != null) {
			Integer orderId = selectedConditionalOrder.getOrderId();
			if (orderId != null) {
				eventBus.post(new ShowOrderEvent(orderId, this));
			}
		}
	}

	/**
	 * Binding that manages visibility of a conditional order table row.
	 */
	public class ConditionalOrderVisibleBinding extends BooleanBinding {

		/**
		 * The order whose visibility this binding computes.
		 */
		protected final ClientConditionalOrder clientConditionalOrder;

		protected ConditionalOrderVisibleBinding(ClientConditionalOrder clientConditionalOrder) {
			this.clientConditionalOrder = clientConditionalOrder;

			// These eight observables are the dependencies: two belong to the order and six are
			// view filters. A change to any of them invalidates the binding, so computeValue runs
			// again on the next read.
			bind(new Observable[] { clientConditionalOrder.instrumentIdProperty(),
					clientConditionalOrder.statusProperty(), getView().statusProperty(),
					getView().sideProperty(), getView().accountFilterProperty(),
					getView().instrumentCriterionProperty(), getView().onlyMyConditionalOrdersFlagProperty(),
					getView().adviserCriterionProperty() });
		}

		@Override
		public void dispose() {
			// Must list exactly the same observables as the constructor, so that every dependency
			// added there is released here.
			unbind(new Observable[] { clientConditionalOrder.instrumentIdProperty(),
					clientConditionalOrder.statusProperty(), getView().statusProperty(),
					getView().sideProperty(), getView().accountFilterProperty(),
					getView().instrumentCriterionProperty(), getView().onlyMyConditionalOrdersFlagProperty(),
					getView().adviserCriterionProperty() });

		}

		/**
		 * The filters are checked in turn: status, account, instrument, own orders, adviser, then
		 * side. An unset filter passes, and the first filter that fails hides the order.
		 */
		@Override
		protected boolean computeValue() {
			ClientConditionalOrder.ConditionalOrderStatusType filterStatus = getView().statusProperty().getValue();
			// A null status filter means any status. Otherwise the order's status must be that
			// same constant.
			if (filterStatus != null && filterStatus != clientConditionalOrder.getStatus()) {
				return false;
			}

			AccountProxy accountFilter = getView().accountFilterProperty().get();
			// Organisation code, account number and source must all match. An order with no
			// account, or an account with no id, is hidden whenever an account filter is set. The
			// filter account is expected to have a non-null account id.
			if (accountFilter != null) {
				ClientAccount account = clientConditionalOrder.getAccount();
				if (account == null) {
					return false;
				}
				ClientAccountId accountId = account.getAccountId();
				if (accountId == null) {
					return false;
				}
				AccountIdProxy filterAccountId = accountFilter.getAccountId();
				// Objects.equals treats two null codes or numbers as equal, but sameSource never
				// matches a null source.
				if (!(Objects.equals(accountId.getOrganisationCode(), filterAccountId.getOrganisationCode())
						&& Objects.equals(accountId.getAccountNumber(), filterAccountId.getAccountNumber()) && sameSource(
							accountId.getAccountSource(), filterAccountId.getAccountSource()))) {
					return false;
				}
			}

			InstrumentSearchResultProxy instrumentFilter = getView().instrumentCriterionProperty().get();
			// The order passes when its main instrument or any of its legs matches. For example, a
			// filter id of 42 with a main instrument of 7 and legs 7 and 42 is visible. The legs
			// list must not be null.
			if (instrumentFilter != null) {
				Integer instrumentId = clientConditionalOrder.getInstrumentId();
				if (!Objects.equals(instrumentId, instrumentFilter.getInstrumentId())) {
					boolean found = false;
					List<ClientOrderLeg> legs = clientConditionalOrder.getLegs();
					for (ClientOrderLeg leg : legs) {
						if (Objects.equals(leg.getInstrumentId(), instrumentFilter.getInstrumentId())) {
							found = true;
							break;
						}
					}
					if (!found) {
						return false;
					}
				}
			}

			boolean filterOnlyMine = getView().onlyMyConditionalOrdersFlagProperty().get();
			// Only applies when the flag is on. The order's user id must then equal the logged-in
			// user's id.
			if (filterOnlyMine && !isOwnOrder()) {
				return false;
			}

			ObjectProperty<AdviserCodeProxy> uiAdviserFilter = getView().adviserCriterionProperty();
			// Both the property and its value are checked for null. An order with no account, or
			// an account with no adviser code id, is hidden while an adviser is selected.
			if (uiAdviserFilter != null && uiAdviserFilter.get() != null) {
				AdviserCodeIdProxy filterAdviserCodeId = uiAdviserFilter.get().getAdviserCodeId();
				ClientAccount account = clientConditionalOrder.getAccount();
				if (account == null) {
					return false;
				}
				ClientAdviserCodeId adviserCodeId = account.getAdviserCodeId();
				if (adviserCodeId == null) {
					return false;
				}
				// Both the organisation code and the adviser code must match.
				if (!(Objects.equals(adviserCodeId.getOrganisationCode(),
						filterAdviserCodeId.getOrganisationCode()) && Objects.equals(
						adviserCodeId.getAdviserCode(), filterAdviserCodeId.getAdviserCode()))) {
					return false;
				}
			}

			// A null side filter means either side. Otherwise the order's side must be the same
			// constant.
			Order.SideType filterSide = getView().sideProperty().getValue();
			if (filterSide != null && filterSide != clientConditionalOrder.getSide()) {
				return false;
			}

			return true;
		}

		/**
		 * Maps between two separate enums by matching constant names. A null on either side, or
		 * differing names, gives false. For example, BROKER against BROKER is true and BROKER
		 * against SHARES is false.
		 */
		private boolean sameSource(ClientAccountId.AccountSource accountSource, AccountSourceProxy filterSource) {
			if (accountSource == null || filterSource == null) {
				return false;
			}
			switch (accountSource) {
			case BROKER:
				if (filterSource == AccountSourceProxy.BROKER) {
					return true;
				}
				break;
			case SHARES:
				if (filterSource == AccountSourceProxy.SHARES) {
					return true;
				}
				break;
			case DCA:
				if (filterSource == AccountSourceProxy.DCA) {
					return true;
				}
				break;
			case PIMS_DCA:
				if (filterSource == AccountSourceProxy.PIMS_DCA) {
					return true;
				}
				break;
			case PIMS_SHARES:
				if (filterSource == AccountSourceProxy.PIMS_SHARES) {
					return true;
				}
				break;
			case SUMMIT:
				if (filterSource == AccountSourceProxy.SUMMIT) {
					return true;
				}
				break;
			case GENERIC:
				if (filterSource == AccountSourceProxy.GENERIC) {
					return true;
				}
				break;
			}
			return false;
		}

		private boolean isOwnOrder() {
			// Compares the app user's id with the order's user id using equals. A null user id on
			// the order never matches, and the app user id itself must be non-null.
			return appContext.getUserId().getId().equals(clientConditionalOrder.userIdProperty().getValue());
		}
	}
}
