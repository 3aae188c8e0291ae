/*
 * Presents the operator's unclaimed working orders, reusing the shared orders-tab presenter and
 * adding a claim action. The orders come from the unclaimed working list in OrdersData. A
 * double-click claims an order only when the view reports claiming as enabled. A claim runs the
 * inherited operator claim, clears this table's selection, and then posts a
 * SelectClaimedOrderEvent with the order's id on the shared event bus for other subscribers.
 */
package au.com.bravitro.trademax.client.widget.orders.operworking.unclaimed;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.marketdata.MarketData;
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
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.allocations.OrderAllocationsPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenterFactory;
import au.com.bravitro.trademax.client.widget.orders.AbstractOrdersTabPresenter;
import au.com.bravitro.trademax.client.widget.orders.OperatorWorkingTickHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;
import au.com.bravitro.trademax.client.widget.orders.operworking.support.SelectClaimedOrderEvent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.collections.ObservableList;

public class OperatorWorkingUnclaimedOrdersPresenter extends AbstractOrdersTabPresenter<OperatorWorkingUnclaimedOrdersPresenter, OperatorWorkingUnclaimedOrdersView> {

	/**
	 * Guice supplies every dependency, and all of them go unchanged to the base presenter, which
	 * holds them.
	 */
	@Inject
	public OperatorWorkingUnclaimedOrdersPresenter(final OperatorWorkingUnclaimedOrdersView view, final Provider<AdviserTradingContext> adviserTradingContextProvider,
			final Provider<AuthoriserTradingContext> authoriserTradingContextProvider, final Provider<OperatorTradingContext> operatorTradingContextProvider,
			final TradingResultHelper tradingResultHelper, final PresenterFactory presenterFactory, final OrderPadPresenterFactory orderPadPresenterFactory, final OrdersData ordersData,
			final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider, final MarketData marketData, final AppContext appContext, final EventBus eventBus,
			final OperatorWorkingTickHelper operatorWorkingTickHelper, final Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider,
			final Provider<ClientContext> clientContextProvider, final Provider<MessageBox> messageBoxProvider, final Provider<OrderAllocationsContext> orderAllocationsContextProvider,
			MessageBox messageBox) {
		super(view, adviserTradingContextProvider, authoriserTradingContextProvider, operatorTradingContextProvider, tradingResultHelper, presenterFactory, orderPadPresenterFactory,
				ordersData, backOfficeAccountContextProvider, marketData, appContext, eventBus, operatorWorkingTickHelper, orderAllocationsPresenterProvider, clientContextProvider,
				messageBoxProvider, orderAllocationsContextProvider, messageBox);
	}

	@Override
	protected ObservableList<OrderLite> getOrders() {
		// This list is the only thing that sets this tab apart from the other orders tabs built on
		// the same base.
		return ordersData.getOperatorUnclaimedWorkingOrders();
	}

	@Override
	public void onOrderDoubleClicked(Order order) {
		// When claiming is disabled, a double-click does nothing here.
		if (getView().isClaimEnabled()) {
			claim(order);
		}
	}

	public void claim(Order order) {
		operatorClaim(order);

		// Selection is cleared before the event is posted, so this table no longer holds the
		// claimed order as selected when subscribers receive it.
		getView().getOrdersTable().getSelectionModel().clearSelection();
		// Only the id travels in the event, not the Order object, so subscribers must look the
		// order up themselves.
		eventBus.post(new SelectClaimedOrderEvent(order.getId()));
	}

}
