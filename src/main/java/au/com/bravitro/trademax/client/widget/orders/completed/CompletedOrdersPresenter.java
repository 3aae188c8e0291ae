/*
 * Supplies the completed-orders tab with its order list and a filter predicate driven by the
 * view's completion-type choice. The constructor hands every collaborator to the base tab
 * presenter, then sets the view's only-my-orders flag from the order-entry permission. getOrders
 * returns the completed orders held by the shared OrdersData. filter returns a binding that
 * rebuilds its predicate whenever the selected completion type changes, so the base class can
 * re-filter that list.
 */
package au.com.bravitro.trademax.client.widget.orders.completed;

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

import java.util.function.Predicate;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

public class CompletedOrdersPresenter extends AbstractOrdersTabPresenter<CompletedOrdersPresenter,CompletedOrdersView> {

    @Inject
    public CompletedOrdersPresenter(final CompletedOrdersView view, final OrdersData ordersData,
                                    final Provider<AdviserTradingContext> adviserTradingContextProvider,
                                    final Provider<AuthoriserTradingContext> authoriserTradingContextProvider,
                                    final Provider<OperatorTradingContext> operatorTradingContextProvider,
                                    final TradingResultHelper tradingResultHelper,
                                    final PresenterFactory presenterFactory,
                                    final OrderPadPresenterFactory orderPadPresenterFactory,
                                    final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
                                    final MarketData marketData,
                                    final AppContext appContext,
                                    final EventBus eventBus,
                                    final OperatorWorkingTickHelper operatorWorkingTickHelper,
                                    final Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider,
                                    final Provider<ClientContext> clientContextProvider,
                                    final Provider<MessageBox> messageBoxProvider,
                                    final Provider<OrderAllocationsContext> orderAllocationsContextProvider,
                                    final MessageBox messageBox) {

        super(view,
              adviserTradingContextProvider,
              authoriserTradingContextProvider,
              operatorTradingContextProvider,
              tradingResultHelper,
              presenterFactory,
              orderPadPresenterFactory,
              ordersData,
              backOfficeAccountContextProvider,
              marketData,
              appContext,
              eventBus,
              operatorWorkingTickHelper,
              orderAllocationsPresenterProvider,
              clientContextProvider,
              messageBoxProvider,
              orderAllocationsContextProvider,
              messageBox);

        // The only-my-orders flag starts on exactly when order entry is permitted, since it is set
        // to the negation of notOrderEntryPermitted.
        view.onlyMyOrdersFlagProperty().set(!notOrderEntryPermitted().get());
    }

    @Override
    protected ObservableList<OrderLite> getOrders() {

        // The list comes from the shared OrdersData rather than being built here.
        return ordersData.getCompletedOrders();
    }

    @Override
    protected ObservableValue<Predicate<OrderLite>> filter() {

        // Binding to the completion-type property invalidates this binding on every selection
        // change, so computeValue runs again and observers receive a fresh predicate holding the
        // new selection.
        return new ObjectBinding<Predicate<OrderLite>>() {

            {
                bind(getView().completionTypeProperty());
            }

            @Override
            public void dispose ()
            {
                super.dispose();
                // Unbinding removes this binding's dependency on the view's property, so a
                // disposed binding stops reacting to selection changes.
                unbind(getView().completionTypeProperty());
            }

            @Override
            protected Predicate<OrderLite> computeValue() {

                final ReadOnlyProperty<Order.OrderCompletionType> completionTypeProperty =
                        getView().completionTypeProperty();

                // A missing property is treated like no selection, which makes the predicate
                // accept every order.
                final Order.OrderCompletionType selectedCompletionType =
                        completionTypeProperty == null
                        ? null
                        : completionTypeProperty.getValue();

                // The selected type is captured once per computation and the lambda never reads
                // the property, which is why the binding must recompute on each change.
                return order -> {

                    // An order passes when nothing is selected, when its status is not CLOSED, or
                    // when its completion type equals the selection. For example, with
                    // COMPLETION_FILLED selected, a CLOSED order completed as COMPLETION_CANCELLED
                    // is rejected, while an order in any other status is kept.
                    if (selectedCompletionType == null
                        ||
                        order.getOrderStatusType() != Order.OrderStatusType.CLOSED
                        ||
                        selectedCompletionType == order.getOrderCompletionType()) {

                        return true;
                    }

                    return false;
                };
            }
        };
    }
}
