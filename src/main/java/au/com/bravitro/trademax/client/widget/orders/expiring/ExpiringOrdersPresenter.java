/*
 * Supplies the expiring-orders tab with its order list and sets the tab's initial only-my-orders
 * filter from the order-entry permission. All trading, order-pad, allocation and messaging
 * collaborators are handed unchanged to the shared orders-tab base class; only the list source and
 * the filter default are decided here.
 */
package au.com.bravitro.trademax.client.widget.orders.expiring;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.marketdata.MarketData;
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

/**
 * Presenter class.
 */
public class ExpiringOrdersPresenter extends AbstractOrdersTabPresenter<ExpiringOrdersPresenter, ExpiringOrdersView> {

    /**
     * Creates a new instance of this class.
     *
     * @param view the view to be updated.
     * @param ordersData stores instances of orders.
     */
    @Inject
    public ExpiringOrdersPresenter(ExpiringOrdersView view, OrdersData ordersData, Provider<AdviserTradingContext> adviserTradingContextProvider,
                    Provider<AuthoriserTradingContext> authoriserTradingContextProvider, Provider<OperatorTradingContext> operatorTradingContextProvider,
                    TradingResultHelper tradingResultHelper, PresenterFactory presenterFactory, OrderPadPresenterFactory orderPadPresenterFactory,
                    Provider<BackOfficeAccountContext> backOfficeAccountContextProvider, MarketData marketData, AppContext appContext, EventBus eventBus,
                    OperatorWorkingTickHelper operatorWorkingTickHelper, Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider,
                    Provider<ClientContext> clientContextProvider, Provider<MessageBox> messageBoxProvider,
                    Provider<OrderAllocationsContext> orderAllocationsContextProvider, MessageBox messageBox) {
        // Arguments are forwarded in the order the base constructor declares, which differs from
        // this constructor's own parameter order, so any change here must match the superclass
        // signature rather than the list above.
        super(view, adviserTradingContextProvider, authoriserTradingContextProvider, operatorTradingContextProvider, tradingResultHelper, presenterFactory,
                        orderPadPresenterFactory, ordersData, backOfficeAccountContextProvider, marketData, appContext, eventBus, operatorWorkingTickHelper,
                        orderAllocationsPresenterProvider, clientContextProvider, messageBoxProvider, orderAllocationsContextProvider, messageBox);
        // Set once rather than bound. A user who may enter orders starts with the filter on
        // (notOrderEntryPermitted false gives true), and one who may not starts with it off. A
        // later change in permission does not move the flag.
        this.getView().onlyMyOrdersFlagProperty().set(!this.notOrderEntryPermitted().get());
    }

    @Override
    protected ObservableList<OrderLite> getOrders() {
        // The expiring tab's rows come from OrdersData's expiring-orders collection, which is what
        // sets this tab apart from the other order tabs built on the same base class.
        return ordersData.getExpiringOrders();
    }
}
