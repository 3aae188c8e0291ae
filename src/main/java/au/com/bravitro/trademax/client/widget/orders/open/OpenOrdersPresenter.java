/*
 * Presents the open-orders tab by giving the shared base tab presenter the open-order list from
 * OrdersData and adding permission rules on top. The bulk-cancel permission decides whether
 * selection mode is offered in the menu. The base class's order-entry restriction decides two
 * things: the starting value of the only-my-orders flag, and whether a double-click amends. A user
 * who may not enter orders therefore starts with all orders shown and cannot amend by
 * double-click.
 */
package au.com.bravitro.trademax.client.widget.orders.open;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.security.ClientPermission;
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
import au.com.bravitro.trademax.client.widget.orders.AbstractSelectionModeOrdersTabPresenter;
import au.com.bravitro.trademax.client.widget.orders.OperatorWorkingTickHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.collections.ObservableList;

import org.apache.shiro.SecurityUtils;

public class OpenOrdersPresenter extends AbstractSelectionModeOrdersTabPresenter<OpenOrdersPresenter, OpenOrdersView> {
    /**
     * Guice supplies every dependency and each one is forwarded unchanged to the base class; this
     * class reads them back through getView() and the inherited ordersData field.
     */
    @Inject
    public OpenOrdersPresenter(OpenOrdersView view , OrdersData ordersData, Provider<AdviserTradingContext> adviserTradingContextProvider , Provider<AuthoriserTradingContext> authoriserTradingContextProvider , Provider<OperatorTradingContext> operatorTradingContextProvider , TradingResultHelper tradingResultHelper , PresenterFactory presenterFactory , OrderPadPresenterFactory orderPadPresenterFactory , Provider<BackOfficeAccountContext> backOfficeAccountContextProvider , MarketData marketData , AppContext appContext , EventBus eventBus , OperatorWorkingTickHelper operatorWorkingTickHelper , Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider , Provider<ClientContext> clientContextProvider , Provider<MessageBox> messageBoxProvider , Provider<OrderAllocationsContext> orderAllocationsContextProvider , MessageBox messageBox ) {
        super( view , adviserTradingContextProvider , authoriserTradingContextProvider , operatorTradingContextProvider , tradingResultHelper
               , presenterFactory , orderPadPresenterFactory , ordersData , backOfficeAccountContextProvider , marketData , appContext
               , eventBus , operatorWorkingTickHelper , orderAllocationsPresenterProvider , clientContextProvider , messageBoxProvider
               , orderAllocationsContextProvider , messageBox );
        // This is a one-time snapshot, not a binding: users allowed to enter orders start with the
        // only-my-orders filter on and others start with it off, and a later change in the
        // restriction does not update the flag.
        getView().onlyMyOrdersFlagProperty().set( ! notOrderEntryPermitted().get() );
    }

    @Override
    protected ObservableList<OrderLite> getOrders() {
        // The base class draws the tab's rows from this list, so only open orders appear on this
        // tab.
        return ordersData.getOpenOrders();
    }

    @Override
    public boolean includeSelectionModeInMenu() {
        // Offering selection mode follows the bulk-cancel permission, the same check the view uses
        // to decide whether multiple selection is disabled.
        return canBulkCancel();
    }

    public boolean canBulkCancel() {
        // The current Shiro subject is asked on every call, so the answer follows whichever
        // subject is bound when the menu or view asks.
        return SecurityUtils.getSubject().isPermitted( ClientPermission.TRADE_EXECUTE_BULK_CANCEL_ORDER );
    }

    @Override
    public void onOrderDoubleClicked( Order order ) {
        // A double-click amends only an order that is ready for instruction while order entry is
        // not restricted; in every other case the click does nothing.
        if (order.readyForInstructionProperty().get() && !(boolean) notOrderEntryPermitted().getValue()) {
            amendOrder( order );
        }
    }
}
