/*
 * Drives a non-modal dialog that sends a tick-up or tick-down request for an existing order.
 * start(order, tickUp, parent) stores the order and direction, opens the dialog, fires
 * asynchronous loads for order pad defaults and account data, then fills the view from the order.
 * It ends by recording startTime through TimeProviderAspect's around advice on a new Date().
 * tickOrder checks the advice, disables the buttons and fires tickOrderUp or tickOrderDown with
 * values read from the view. On success it passes the result to TradingResultHelper; on failure it
 * restores the buttons. The helper objects built in the constructor each own one widget of the
 * shared view, and onStop releases them.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tick;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsRequestParamProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.MarketInfoHelperFactory;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.util.ClientObjectMapperUtil;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.ComplianceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SettlementHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class TickOrderPadPresenter extends
        AbstractDialogFXPresenter<TickOrderPadView> {
    /**
     * Supplies the per-account OrderPadData that configureData hands to the advice and compliance
     * helpers.
     */
    private final OrderPadCache orderPadCache;

    /**
     * Both contexts come from providers, and get() is called each time a request is built rather
     * than once at construction.
     */
    private final Provider<OrderPadContext> orderPadContextProvider;

    private final Provider<AdviserTradingContext> adviserTradingContextProvider;

    private final TradingResultHelper tradingResultHelper;

    /**
     * Each helper is bound to one widget of the view in the constructor and lives as long as the
     * presenter.
     */
    private final OrderHelper orderHelper;
    private final AdviceHelper adviceHelper;
    private final SettlementHelper settlementHelper;
    private final ComplianceHelper complianceHelper;
    private final MarketInfoHelper marketInfoHelper;

    /**
     * Set by start(order, tickUp, parent); configureDialogStage reads it for the title and
     * tickOrder reads it to choose between the up and down requests.
     */
    private boolean tickUp;
    /**
     * Order being ticked; tickOrder sends its versioned entity id so the request names this exact
     * version.
     */
    private Order order;
    /**
     * Time the pad was opened, as returned by the aspect at the end of start; null until then, and
     * passed to createOrderAdvice when the order is ticked.
     */
    private Date startTime;

    // join point of the "new Date()" call advised by TimeProviderAspect
    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        // Fills ajc$tjp_0 once at class load, so the join point static part exists before any
        // start call builds a join point from it.
        ajc$preClinit();
    }

    @Inject
    public TickOrderPadPresenter(final TickOrderPadView view,
            SceneFactory sceneFactory, final OrderPadCache orderPadCache,
            final Provider<OrderPadContext> orderPadContextProvider,
            final Provider<AdviserTradingContext> adviserTradingContextProvider,
            final TradingResultHelper tradingResultHelper,
            final MarketInfoHelperFactory marketInfoHelperFactory) {
        super(view, sceneFactory);

        this.orderPadCache = orderPadCache;
        this.adviserTradingContextProvider = adviserTradingContextProvider;
        this.tradingResultHelper = tradingResultHelper;

        // The helpers receive the orderPadContextProvider parameter directly, so assigning the
        // field last does not affect them.
        orderHelper = new OrderHelper(view, orderPadContextProvider);
        adviceHelper = new AdviceHelper(view.getAdviceWidget(), false);
        settlementHelper = new SettlementHelper(view.getSettlementWidget());
        complianceHelper = new ComplianceHelper(view, orderPadContextProvider);

        marketInfoHelper = marketInfoHelperFactory
                .getMarketInfoHelper(view.getMarketInfoWidget());

        this.orderPadContextProvider = orderPadContextProvider;
    }

    @Override
    protected void configureDialogStage(final Stage stage) {
        // Any false value, including the default before start, gives the "down" title.
        stage.setTitle(tickUp ? "Tick Order Up" : "Tick Order Down");
        stage.setResizable(false);
    }

    @Override
    protected void viewDidShow() {
        getView().initFocus();
    }

    @Override
    @Span
    public void start(final Node parent) {
        super.start(parent);
    }

    @Span
    public void start(final Order order, final boolean tickUp,
            final Node parent) {
        // Both fields are assigned before super.start so that they are already in place for
        // anything the dialog start reads.
        this.tickUp = tickUp;
        this.order = order;

        super.start(parent);

        // Both calls only fire asynchronous requests, so their callbacks may update the view after
        // the synchronous filling below has finished.
        updateDefaultValues(order);
        configureData(order);

        final TickOrderPadView view = getView();

        // order details
        final AccountProxy account = order.getAccountProxy();
        orderHelper.configureAccountDetails(account);
        complianceHelper
                .configureSearches(new ReadOnlyObjectWrapper<AccountProxy>(
                        account));
        orderHelper.configureInstrumentDetails(order);
        marketInfoHelper.configureMarketInfo(order);

        // configureSide switches on this value, so a null side would throw.
        final Order.SideType side = order.orderSideProperty().getValue();
        configureSide(side);
        view.setDestinationAndOrderType(order.getInstrument(),
                order.destinationProperty().getValue(),
                order.exchangeMarketProperty().getValue(),
                order.currencyCodeProperty().getValue(),
                order.orderTypeProperty().getValue(),
                order.timeValidityTypeProperty().getValue());
        // Chooses between the order's own price and an on-market child price; see configurePrice.
        configurePrice(order);
        view.getUnits().setText(
                FormatHelper.bigDecimalToString(order.unitsProperty()
                        .getValue()));
        view.getExpiryDate().dateValueProperty()
                .set(order.expiryDateProperty().getValue());
        settlementHelper.setOrderRegistrationDetails(order);

        // server-adjusted time at which the pad was opened
        final JoinPoint point = Factory.makeJP(ajc$tjp_0, this, null);
        final TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
        final Object[] closureState = new Object[2];
        closureState[0] = this;
        closureState[1] = point;
        startTime = (Date) aspect.serverTimeOffsetDate(
                ((AroundClosure) new TickOrderPadPresenter$AjcClosure1(closureState))
                        .linkClosureAndJoinPoint(4096));
    }

    @Override
    public void onStop() {
        // The market info helper is destroyed before the view is cleaned up, and the superclass
        // stop runs last.
        marketInfoHelper.destroy();
        getView().cleanup();
        super.onStop();
    }

    @Override
    protected Modality getDialogStageModality() {
        // With no modality, other windows stay usable while the pad is open.
        return Modality.NONE;
    }

    protected boolean isPseudoSingleton() {
        return true;
    }

    // >------------------------------------------------------------------------
    // action handlers

    public void cancel() {
        dismiss();
    }

    public boolean isTickUp() {
        return tickUp;
    }

    public void tickOrder() {
        // Invalid advice returns before the buttons are disabled, so there is nothing to restore.
        if (!adviceHelper.isValid()) {
            return;
        }

        final TickOrderPadView view = getView();
        final ButtonState buttonState = view.getButtonState();
        // Buttons stay disabled while the request is in flight. They are restored by
        // finallyHandler through TradingResultHelper, or directly in onFailure.
        buttonState.disable();

        // Both runnables go to TradingResultHelper, which decides whether and when each of them
        // runs.
        final Runnable finallyHandler = new Runnable() {
            @Override
            public void run() {
                buttonState.restore();
            }
        };

        final Runnable successHandler = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };

        final UserProxy takenBy = view.getTakenBy();

        // A null takenBy selection is sent as a null id instead of being dereferenced.
        final EntityId takenById = takenBy != null ? takenBy.entityId() : null;
        // nullIfEmpty sends an empty text field as null rather than as an empty string.
        final String placer = FormatHelper.nullIfEmpty(view.getPlacer()
                .getText());
        final Date placedTimestamp = view.getPlacedDateTime().getDateValue();
        final String opInstruction = FormatHelper.nullIfEmpty(view
                .getOpInstruction().getText());
        final OrderMethodTypeProxy orderMethod = view.getOrderMethod()
                .getValue();

        // The advice is built with the pad's opening time captured in start.
        final AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);

        final AdviserTradingContext adviserTradingContext = adviserTradingContextProvider
                .get();

        final OrderSettlementDetailsProxy orderRegistrationDetails = settlementHelper
                .getOrderRegistrationDetails();

        final Request request;

        // The two branches pass identical arguments and differ only in the context method they
        // call.
        if (tickUp) {
            request = adviserTradingContext.tickOrderUp(
                    order.getVersionedEntityId(), takenById, placer, advice,
                    placedTimestamp, opInstruction, orderMethod,
                    orderRegistrationDetails);
        } else {
            request = adviserTradingContext.tickOrderDown(
                    order.getVersionedEntityId(), takenById, placer, advice,
                    placedTimestamp, opInstruction, orderMethod,
                    orderRegistrationDetails);
        }

        // The receiver is given the view node. Success is handled entirely by TradingResultHelper
        // in ADVISER mode; failure runs the superclass handling before re-enabling the buttons.
        request.fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {
            @Override
            public void onSuccess(final TradingResultProxy response) {
                tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), response,
                        successHandler, finallyHandler,
                        TradingResultHelper.Mode.ADVISER);
            }

            @Override
            public void onFailure(InvocationFailure failure) {
                super.onFailure(failure);
                buttonState.restore();
            }
        });
    }

    // >-------------------------------------------------------------------------
    // Private Helpers

    private void updateDefaultValues(final Order order) {
        final SideTypeProxy side;
        final Order.SideType orderSide = order.orderSideProperty().getValue();
        // A null side stays null rather than being passed to the mapper.
        if (orderSide == null) {
            side = null;
        } else {
            side = ClientObjectMapperUtil.mapClientOrderSideTypeProxy(orderSide);
        }

        final AccountIdProxy accountId = order.getAccountIdProxy();
        // The defaults request is built from the order's account and legs plus the exchange
        // market, order type and destination currently shown in the view.
        final OrderPadDefaultsRequestParamProxy requestParam = EntityProxy
                .createProxy(OrderPadDefaultsRequestParamProxy.class);
        requestParam.exchangeMarketProperty().setValue(
                getView().getExchangeMarket().getValue());
        requestParam.accountIdProperty().setValue(accountId);
        requestParam.legsProperty().setValue(
                OrderLegsUtil.convertListToProxies(order.getLegs()));
        requestParam.sideProperty().setValue(side);
        requestParam
                .orderTypeProperty()
                .setValue(
                        ClientObjectMapperUtil.mapClientOrderTypeProxy(getView()
                                .getOrderType().getValue()));
        requestParam.orderDestinationTypeProperty().setValue(
                getView().getOrderDestination().getValue());

        final OrderPadContext context = orderPadContextProvider.get();
        // Runs asynchronously. A null response is ignored, and failures fall through to
        // AbstractReceiver's own handling because onFailure is not overridden.
        context.getDefaults(requestParam).fire(
                new AbstractReceiver<OrderPadDefaultsProxy>() {
                    @Override
                    public void onSuccess(final OrderPadDefaultsProxy defaults) {
                        if (defaults != null) {
                            getView().updateDefaults(defaults);
                        }
                    }
                });
    }

    private void configurePrice(final Order order) {
        final TickOrderPadView view = getView();
        final Order.ClientOrderType orderType = order.orderTypeProperty()
                .getValue();
        // For order types that cannot hold a limit price, the price of the first on-market child
        // is shown. With children [off, on at 1.25, on at 1.30], the loop stops at the second and
        // shows 1.25 as formatted by FormatHelper. If no child is on market, the field is cleared.
        if (!orderType.canHaveLimitPrice()) {
            boolean found = false;
            for (MarketOrder marketOrder : order.marketOrdersProperty()) {
                if (marketOrder.isOnMarket()) {
                    view.getPrice().setText(
                            FormatHelper.bigDecimalToString(marketOrder
                                    .priceProperty().getValue()));
                    found = true;
                    break;
                }
            }
            if (!found) {
                view.getPrice().setText("");
            }
        } else {
            // Limit-capable types show the order's own price.
            view.getPrice().setText(
                    FormatHelper.bigDecimalToString(order.priceProperty()
                            .getValue()));
        }
    }

    private void configureSide(final Order.SideType side) {
        // Only BUY and SELL select a check box; any other constant leaves both unchanged.
        switch (side) {
        case BUY:
            getView().getBuyCheck().setSelected(true);
            break;
        case SELL:
            getView().getSellCheck().setSelected(true);
            break;
        }
    }

    /**
     * Loads account data through the cache. The callback configures advice first, then compliance,
     * using the order captured from this call.
     */
    private void configureData(final Order order) {
        orderPadCache.loadData(order.getAccountIdProxy(),
                new AbstractReceiver<OrderPadData>() {
                    @Override
                    public void onSuccess(final OrderPadData response) {
                        adviceHelper.configureData(response);
                        complianceHelper.configureData(response, order);
                    }
                });
    }

    /**
     * Plain body of the advised new Date() call, reached only through the closure's run; presenter
     * and point are not used.
     */
    static final Date init$_aroundBody0(final TickOrderPadPresenter presenter,
            final JoinPoint point) {
        return new Date();
    }

    /**
     * Builds the static part describing the constructor-call join point on java.util.Date that
     * start later turns into a JoinPoint.
     */
    private static void ajc$preClinit() {
        final Factory factory = new Factory("TickOrderPadPresenter.java",
                TickOrderPadPresenter.class);
        ajc$tjp_0 = factory.makeSJP("constructor-call",
                factory.makeConstructorSig("1", "java.util.Date", "", "", ""),
                134);
    }
}
