/*
 * Sends a working-tick-up or working-tick-down request for an order line and one of its market
 * orders, taken by the logged-in user, and hands a successful result to TradingResultHelper in
 * adviser mode. The request carries the order's versioned ID, the placer from its current
 * instruction, the market order's entity ID, a fresh timestamp and a fixed phone order method.
 * Operator instruction and advice are sent as null.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;

import com.dionglobal.trademax.shared.EntityId;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Node;

@Singleton
public class OperatorWorkingTickHelper {

    private static final Logger logger = Logger.getLogger(OperatorWorkingTickHelper.class.getName());
    private final AppContext appContext;
    private final TradingResultHelper tradingResultHelper;
    private final Provider<AdviserTradingContext> adviserTradingContextProvider;

    @Inject
    public OperatorWorkingTickHelper(AppContext appContext,
            TradingResultHelper tradingResultHelper,
            Provider<AdviserTradingContext> adviserTradingContextProvider) {
        this.appContext = appContext;
        this.tradingResultHelper = tradingResultHelper;
        this.adviserTradingContextProvider = adviserTradingContextProvider;
    }

    public void operatorWorkingTickOrderLine(final Order order, MarketOrder marketOrder, boolean tickUp, final Node node) {
        // A null order is logged with a new Exception so the log shows the caller's stack, and no
        // request is sent.
        if (order == null) {
            logger.log(Level.WARNING, "Order is null", new Exception());
            return;
        }

        final EntityId takenById = appContext.getUserId();
        // Requires the order to have a current instruction; its placer is copied onto the request.
        final String placer = order.currentInstructionProperty().getValue().placerProperty().getValue();
        // Adjusted to server time by TimeProviderAspect
        final Date placedTimestamp = new Date();

        // No operator instruction or advice is sent on this path, and the order method is fixed to
        // phone.
        final String opInstruction = null;

        final OrderMethodTypeProxy orderMethod = OrderMethodTypeProxy.PHONE;
        final AdviceBeanProxy advice = null;

        // The trading context is taken from the provider at call time rather than held in a field.
        final AdviserTradingContext adviserTradingContext = adviserTradingContextProvider.get();
        final Request request;
        // Both directions pass identical arguments; only the context method differs.
        if (tickUp) {
            request = adviserTradingContext.workingTickOrderLineUp(
                    order.getVersionedEntityId(),
                    takenById,
                    placer,
                    marketOrder.getEntityId(),
                    advice,
                    placedTimestamp,
                    opInstruction,
                    orderMethod);
        } else {
            request = adviserTradingContext.workingTickOrderLineDown(
                    order.getVersionedEntityId(),
                    takenById,
                    placer,
                    marketOrder.getEntityId(),
                    advice,
                    placedTimestamp,
                    opInstruction,
                    orderMethod);
        }
        // The receiver is tied to the given node; only success is handled here, by passing the
        // response on.
        request.fire(new AbstractReceiver<TradingResultProxy>(node) {

            @Override
            public void onSuccess(final TradingResultProxy response) {
                tradingResultHelper.handleInstructionExecuteResult(node, response, TradingResultHelper.Mode.ADVISER);
            }
        });
    }
}
