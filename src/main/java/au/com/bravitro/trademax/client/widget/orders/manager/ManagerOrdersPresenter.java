/*
 * Feeds the manager orders tab from the authoriser order list and loads the current instruction
 * messages for each order the user selects. The view's message list is cleared straight away and
 * then filled from an asynchronous authoriser-context request. The selection counter lets each
 * callback tell whether it still belongs to the latest selection, so a slow reply for an earlier
 * order never overwrites the current one.
 */
package au.com.bravitro.trademax.client.widget.orders.manager;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionMessageBeanProxy;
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

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * Presenter class.
 */
public class ManagerOrdersPresenter extends AbstractOrdersTabPresenter<ManagerOrdersPresenter, ManagerOrdersView> {

    /** Counts order selections so that responses for an earlier selection are ignored. */
    private int orderSelectionCount;

    /**
     * Creates a new instance of this class.
     *
     * @param view the view to be updated.
     * @param ordersData stores instances of orders.
     */
    @Inject
    public ManagerOrdersPresenter(ManagerOrdersView view, OrdersData ordersData, Provider<AdviserTradingContext> adviserTradingContextProvider,
                    Provider<AuthoriserTradingContext> authoriserTradingContextProvider, Provider<OperatorTradingContext> operatorTradingContextProvider,
                    TradingResultHelper tradingResultHelper, PresenterFactory presenterFactory, OrderPadPresenterFactory orderPadPresenterFactory,
                    Provider<BackOfficeAccountContext> backOfficeAccountContextProvider, MarketData marketData, AppContext appContext, EventBus eventBus,
                    OperatorWorkingTickHelper operatorWorkingTickHelper, Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider,
                    Provider<ClientContext> clientContextProvider, Provider<MessageBox> messageBoxProvider,
                    Provider<OrderAllocationsContext> orderAllocationsContextProvider, MessageBox messageBox) {
        super(view, adviserTradingContextProvider, authoriserTradingContextProvider, operatorTradingContextProvider, tradingResultHelper, presenterFactory,
                        orderPadPresenterFactory, ordersData, backOfficeAccountContextProvider, marketData, appContext, eventBus, operatorWorkingTickHelper,
                        orderAllocationsPresenterProvider, clientContextProvider, messageBoxProvider, orderAllocationsContextProvider, messageBox);
    }

    @Override
    protected ObservableList<OrderLite> getOrders() {
        // Rows come from OrdersData's authoriser-orders collection rather than from a
        // manager-specific list.
        return ordersData.getAuthoriserOrders();
    }

    /**
     * Notification of a newly selected order.
     *
     * @param order the newly selected order.
     */
    public void orderSelected(Order order) {
        // Cleared before the request so the previous order's messages do not stay visible while
        // the new ones load, and so a null selection ends with an empty list.
        getView().setCurrentInstructionMessages(Collections.emptyList());
        // Every call, including one with a null order, takes a new number and captures it for the
        // callbacks. Example: selecting order A gives 1 and order B gives 2; if A's reply arrives
        // after that, 1 differs from 2 and the reply is dropped. Only equality is compared, so
        // wrapping past the int maximum does not break the check.
        final int selection = ++orderSelectionCount;
        // A null order sends no request, but the increment above still voids any reply pending for
        // the earlier selection.
        if (order != null) {
            // Messages are requested by the order's versioned entity id.
            getAuthoriserTradingContext().getCurrentOrderInstructionMessages(order.getVersionedEntityId())
                            .fire(new AbstractReceiver<List<OrderInstructionMessageBeanProxy>>() {
                                @Override
                                public void onSuccess(List<OrderInstructionMessageBeanProxy> response) {
                                    if (selection != orderSelectionCount) {
                                        return;
                                    }
                                    getView().setCurrentInstructionMessages(response);
                                }

                                @Override
                                public void onFailure(InvocationFailure failure) {
                                    // Failures are filtered the same way, so a late failure for an
                                    // old order cannot clear the current order's messages.
                                    if (selection != orderSelectionCount) {
                                        return;
                                    }
                                    // Sets the list empty again, matching the cleared state at the
                                    // start of the method; no error is reported to the user here.
                                    getView().setCurrentInstructionMessages(Collections.emptyList());
                                }
                            });
        }
    }

}
