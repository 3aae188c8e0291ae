/*
 * Drives the unallocated-orders tab. It feeds the shared tab logic in AbstractOrdersTabPresenter
 * with OrdersData's unallocated list, and it routes a double-clicked order to the allocations
 * screen. All collaborators are injected and passed straight to the superclass. The constructor
 * then wires the view's allocation buttons to the table selection and seeds the only-my-orders
 * filter from the order-entry permission.
 */
package au.com.bravitro.trademax.client.widget.orders.unallocated;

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

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.collections.ObservableList;

public class UnallocatedOrdersPresenter
    extends AbstractOrdersTabPresenter<UnallocatedOrdersPresenter, UnallocatedOrdersView> {

  @Inject
  public UnallocatedOrdersPresenter(UnallocatedOrdersView view,
      OrdersData ordersData,
      Provider<AdviserTradingContext> adviserTradingContextProvider,
      Provider<AuthoriserTradingContext> authoriserTradingContextProvider,
      Provider<OperatorTradingContext> operatorTradingContextProvider,
      TradingResultHelper tradingResultHelper,
      PresenterFactory presenterFactory,
      OrderPadPresenterFactory orderPadPresenterFactory,
      Provider<BackOfficeAccountContext> accountContextProvider,
      MarketData marketData,
      AppContext appContext,
      EventBus eventBus,
      OperatorWorkingTickHelper operatorWorkingTickHelper,
      Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<MessageBox> messageBoxProvider,
      Provider<OrderAllocationsContext> orderAllocationsContextProvider,
      MessageBox messageBox) {
    super(view, adviserTradingContextProvider, authoriserTradingContextProvider, operatorTradingContextProvider,
        tradingResultHelper, presenterFactory, orderPadPresenterFactory,
        ordersData, accountContextProvider, marketData, appContext, eventBus, operatorWorkingTickHelper,
        orderAllocationsPresenterProvider,
        clientContextProvider, messageBoxProvider, orderAllocationsContextProvider, messageBox);

    // Runs after super(...) because the view's binding calls back into this presenter through
    // getPresenter().canAllocate() and applies the current selection straight away.
    getView().bindOrderButtonsToSelection();
    // The filter starts on when order entry is permitted, and off when notOrderEntryPermitted()
    // reports true.
    getView().onlyMyOrdersFlagProperty().set(!notOrderEntryPermitted().get());
  }

  @Override
  protected ObservableList<OrderLite> getOrders() {
    // Hands the abstract tab the unallocated list from OrdersData as the set of orders it works
    // on.
    return ordersData.getUnallocatedOrders();
  }

  @Override
  public void onOrderDoubleClicked(Order order) {
    // Double-clicking does what the show-allocations button does, but skips the view's enable
    // checks on bulk flag and allocation status.
    showOrderAllocations(order);
  }

}
