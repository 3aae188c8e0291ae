/*
 * Presents the operator's orders tab, listing the operator orders from ordersData and reacting to
 * double-clicks and selection. A double-click asks ClientContext whether the order has an option
 * leg, then picks the configured operator action from AppContext and runs it only if the matching
 * view button is enabled. For accept-and-work-then-submit, the success callback starts a Waiter
 * that re-queues itself on the JavaFX thread until the order reaches the accepted version, then
 * posts an AcceptAndWorkThenSubmitOrderEvent on the event bus. Selecting an order reloads its
 * current instruction messages and drops replies to earlier selections.
 */
package au.com.bravitro.trademax.client.widget.orders.operator;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionMessageBeanProxy;
import au.com.bravitro.trademax.client.domain.types.OperatorDoubleClickActionType;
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
import au.com.bravitro.trademax.client.widget.orders.AcceptAndWorkThenSubmitOrderEvent;
import au.com.bravitro.trademax.client.widget.orders.OperatorWorkingTickHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class OperatorOrdersPresenter extends AbstractOrdersTabPresenter<OperatorOrdersPresenter, OperatorOrdersView> {

    /**
     * Adds no state of its own; every dependency goes to AbstractOrdersTabPresenter.
     */
    @Inject
    public OperatorOrdersPresenter(OperatorOrdersView view, OrdersData ordersData,
                                   Provider<AdviserTradingContext> adviserTradingContextProvider,
                                   Provider<AuthoriserTradingContext> authoriserTradingContextProvider,
                                   Provider<OperatorTradingContext> operatorTradingContextProvider,
                                   TradingResultHelper tradingResultHelper,
                                   PresenterFactory presenterFactory,
                                   OrderPadPresenterFactory orderPadPresenterFactory,
                                   Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
                                   MarketData marketData,
                                   AppContext appContext,
                                   EventBus eventBus,
                                   OperatorWorkingTickHelper operatorWorkingTickHelper,
                                   Provider<OrderAllocationsPresenter> orderAllocationsPresenterProvider,
                                   Provider<ClientContext> clientContextProvider,
                                   Provider<MessageBox> messageBoxProvider,
                                   Provider<OrderAllocationsContext> orderAllocationsContextProvider,
                                   MessageBox messageBox) {

        super(view, adviserTradingContextProvider, authoriserTradingContextProvider, operatorTradingContextProvider, tradingResultHelper,
                presenterFactory, orderPadPresenterFactory, ordersData, backOfficeAccountContextProvider, marketData, appContext, eventBus,
                operatorWorkingTickHelper, orderAllocationsPresenterProvider, clientContextProvider, messageBoxProvider, orderAllocationsContextProvider, messageBox);
    }

    @Override
    protected ObservableList<OrderLite> getOrders() {

        return ordersData.getOperatorOrders();
    }


    @Override
    public void onOrderDoubleClicked(final Order order) {
        // The action depends on a server answer, so nothing happens until this asynchronous call
        // succeeds.
        clientContextProvider.get().hasOrderOptionLeg(order.getVersionedEntityId().getId()).fire(new AbstractReceiver<Boolean>() {

            @Override
            public void onSuccess(Boolean hasOption) {

                // Options and non-options orders each have their own configured action, for
                // example an option order uses getOperatorDoubleClickActionOptions.
                OperatorDoubleClickActionType actionType = hasOption ? appContext.getOperatorDoubleClickActionOptions() : appContext.getOperatorDoubleClickActionNonOptions();
                // A missing setting, like any action type not handled by the switch, falls back to
                // submit.
                if (actionType != null) {

                    switch (actionType) {
                    case SUBMIT:
                        submitDoubleClick(order);
                        break;
                    case ACCEPT:
                        acceptDoubleClick(order);
                        break;
                    case ACCEPT_AND_WORK_THEN_SUBMIT:
                        acceptAndWorkAndSubmitDoubleClick(order);
                        break;
                    default:
                        submitDoubleClick(order);
                        break;
                    }
                } else {
                    submitDoubleClick(order);
                }
            }
        });
    }

    /**
     * Each double-click helper checks the view's disabled flag so a double-click can never do what
     * the matching button would refuse.
     */
    private void submitDoubleClick(Order order) {

        if (!getView().isSubmitDisabled()) {
            operatorSubmit(order);
        }
    }

    private void acceptDoubleClick(Order order) {

        if (!getView().isAcceptDisabled()) {
            operatorAccept(order, null);
        }
    }

    private void acceptAndWorkAndSubmitDoubleClick(Order order) {

        if (!getView().isAcceptAndWorkDisabled()) {
            // The Waiter starts only after the accept-and-convert call succeeds, using the order
            // id and version that the callback reports.
            operatorAcceptAndConvertToWorking(order, new AcceptAndConvertCallback() {

                public void onSuccess(Integer orderId, Integer orderVersion) {

                    Waiter waiter = new Waiter(orderId, orderVersion);
                    waiter.start();
                }
            });

        }
    }

    /**
     * Polls the local order cache for one order until its version reaches the one the accept
     * produced, giving up after 10 seconds. start must run before run, because run measures
     * elapsed time from started; with started still 0 the elapsed time already exceeds the limit
     * and run stops after one check.
     */
    class Waiter implements Runnable {

        /**
         * Static join point descriptions for the two System.currentTimeMillis calls, built once by
         * ajc$preClinit in the static block before any instance uses them.
         */
        private static JoinPoint.StaticPart ajc$tjp_0;
        private static JoinPoint.StaticPart ajc$tjp_1;

        static {
            ajc$preClinit();
        }

        private final Integer orderId;
        private final Integer version;
        /**
         * Clock reading taken in start, the base for the 10 second limit.
         */
        private long started;

        private Waiter(Integer orderId, Integer version) {

            this.orderId = orderId;
            this.version = version;
        }
        /**
         * Records the start time, then schedules the first check on the JavaFX thread.
         */
        public void start() {
            // the current time is supplied by the TimeProviderAspect
            JoinPoint point = Factory.makeJP(ajc$tjp_0, this, null);
            TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
            Object[] state = new Object[] { this, point };
            // The time comes from TimeProviderAspect's serverTimeOffsetMillis advice, which
            // receives a closure that calls System.currentTimeMillis.
            started = Conversions.longValue(aspect.serverTimeOffsetMillis(
                    new OperatorOrdersPresenter$Waiter$AjcClosure1(state).linkClosureAndJoinPoint(4096)));
            Platform.runLater(this);
        }
        /**
         * Runs on the JavaFX thread, so it reads ordersData on that thread.
         */
        @Override
        public void run() {
            OrderLite order = ordersData.getOrderById(orderId);
            if (order != null) {
                int currentVersion = order.getVersion();
                // With a null version the order never counts as ready, so the Waiter only stops
                // when the time limit runs out; an order missing from ordersData also keeps it
                // waiting.
                if (version == null || currentVersion < version) {
                    // not ready yet
                } else {
                    // order has reached the accepted version
                    eventBus.post(new AcceptAndWorkThenSubmitOrderEvent(orderId));
                    // Returning here ends polling, so the event is posted at most once.
                    return;
                }
            }

            JoinPoint point = Factory.makeJP(ajc$tjp_1, this, null);
            TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
            Object[] state = new Object[] { this, point };
            // Reads the clock through the same aspect as start, so both readings share one time
            // source.
            long now = Conversions.longValue(aspect.serverTimeOffsetMillis(
                    new OperatorOrdersPresenter$Waiter$AjcClosure3(state).linkClosureAndJoinPoint(4096)));
            // Re-queues itself while less than 10000 ms have passed; for example with started
            // 1000, now 10999 gives 9999 and polls again, while now 11000 gives 10000 and stops.
            if (now - started < TimeUnit.SECONDS.toMillis(10)) {
                Platform.runLater(this);
            }
        }

        /**
         * Plain body that the closure calls when the advice proceeds; it reads the local system
         * clock.
         */
        static final long currentTimeMillis_aroundBody0(Waiter waiter, JoinPoint point) {
            return System.currentTimeMillis();
        }

        static final long currentTimeMillis_aroundBody2(Waiter waiter, JoinPoint point) {
            return System.currentTimeMillis();
        }

        /**
         * Creates the static join point descriptions for the two clock calls that the aspect
         * advises.
         */
        private static void ajc$preClinit() {
            Factory factory = new Factory("OperatorOrdersPresenter.java", Waiter.class);
            ajc$tjp_0 = factory.makeSJP("method-call",
                    factory.makeMethodSig("109", "currentTimeMillis", "java.lang.System", "", "", "", "long"), 133);
            ajc$tjp_1 = factory.makeSJP("method-call",
                    factory.makeMethodSig("109", "currentTimeMillis", "java.lang.System", "", "", "", "long"), 149);
        }
    }

    /**
     * Count of selection requests; each reply compares its own number with this to tell whether it
     * still belongs to the latest selection.
     */
    private int instructionRequest;

    /**
     * Loads the instruction messages for the selected order, and a null order just leaves the list
     * empty.
     */
    public void orderSelected(Order order) {

        // Clears the list at once so the previous order's messages are never shown while the new
        // request is in flight.
        getView().setCurrentInstructionMessages(Collections.<OrderInstructionMessageBeanProxy> emptyList());
        // Bumped before the null check, so even deselecting invalidates any reply still pending.
        final int request = ++instructionRequest;

        if (order != null) {

            getOperatorTradingContext().getCurrentOrderInstructionMessages(order.getVersionedEntityId()).fire(
                    new AbstractReceiver<List<OrderInstructionMessageBeanProxy>>() {

                        @Override
                        public void onSuccess(List<OrderInstructionMessageBeanProxy> response) {

                            // If A was selected as request 1 and B as request 2, A's late reply
                            // carries 1 and is dropped, so B's messages stay.
                            if (request == instructionRequest) {
                                getView().setCurrentInstructionMessages(response);
                            }
                        }

                        @Override
                        public void onFailure(InvocationFailure failure) {

                            // A failed load shows an empty list, but only for the latest
                            // selection.
                            if (request == instructionRequest) {
                                getView().setCurrentInstructionMessages(Collections.<OrderInstructionMessageBeanProxy> emptyList());
                            }
                        }

                    });
        }
    }

}
