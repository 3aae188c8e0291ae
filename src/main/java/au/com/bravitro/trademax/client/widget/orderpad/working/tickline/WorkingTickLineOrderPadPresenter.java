/*
 * Drives a non-modal dialog that sends a tick-line-up or tick-line-down instruction for one market
 * order line of a working order. The four-argument start stores the order, market line and
 * direction, and opens the dialog. It then fires a defaults request and a cached account data
 * load, fills the widgets from the order, and records a start time through TimeProviderAspect.
 * tickLine later reads the form, builds advice from that start time and sends the chosen
 * instruction through AdviserTradingContext. The buttons stay disabled until a result or failure
 * comes back, and onStop tears down the market info helper and the view.
 */
package au.com.bravitro.trademax.client.widget.orderpad.working.tickline;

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
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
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
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Date;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class WorkingTickLineOrderPadPresenter extends AbstractDialogFXPresenter<WorkingTickLineOrderPadView> {

    private final OrderPadCache orderPadCache;
    private final Provider<AdviserTradingContext> adviserTradingContextProvider;
    private final TradingResultHelper tradingResultHelper;
    private final OrderHelper orderHelper;
    private final AdviceHelper adviceHelper;
    private final ComplianceHelper complianceHelper;
    private final MarketInfoHelper marketInfoHelper;
    private final Provider<OrderPadContext> orderPadContextProvider;
    /**
     * Set by the four-argument start; it picks the dialog title and whether tickLine sends the up
     * or the down instruction.
     */
    private boolean tickUp;
    /**
     * Null until the four-argument start runs; tickLine reads both order and marketOrder to build
     * the request.
     */
    private Order order;
    private MarketOrder marketOrder;
    /**
     * Null until the end of the four-argument start; tickLine passes it to createOrderAdvice.
     */
    private Date startTime;

    // Join point of the Date construction that TimeProviderAspect adjusts to server time
    private static JoinPoint.StaticPart dateConstructorCall;

    static {
        // Static initialisation runs before any instance exists, so dateConstructorCall is ready
        // before start builds a join point from it.
        initJoinPointStaticParts();
    }

    @Inject
    public WorkingTickLineOrderPadPresenter(
            WorkingTickLineOrderPadView view,
            SceneFactory sceneFactory,
            OrderPadCache orderPadCache,
            Provider<OrderPadContext> orderPadContextProvider,
            Provider<AdviserTradingContext> adviserTradingContextProvider,
            TradingResultHelper tradingResultHelper,
            MarketInfoHelperFactory marketInfoHelperFactory) {
        super(view, sceneFactory);
        this.orderPadCache = orderPadCache;
        this.adviserTradingContextProvider = adviserTradingContextProvider;
        this.tradingResultHelper = tradingResultHelper;
        this.orderPadContextProvider = orderPadContextProvider;
        // The order, advice and compliance helpers are built here from the same view and context
        // provider; the market info helper is released again in onStop.
        orderHelper = new OrderHelper(view, orderPadContextProvider);
        adviceHelper = new AdviceHelper(view.getAdviceWidget(), false);
        complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
        marketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(view.getMarketInfoWidget());
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        // The title follows tickUp, which the four-argument start assigns before calling
        // super.start.
        stage.setTitle(tickUp ? "Tick Line Up" : "Tick Line Down");
        stage.setResizable(false);
    }

    @Override
    protected void viewDidShow() {
        getView().initFocus();
    }

    @Span
    @Override
    public void start(Node widgetContainer) {
        // Overridden to insert @Span annotation
        super.start(widgetContainer);
    }

    @Span
    public void start(Order order, MarketOrder marketOrder, boolean tickUp, Node widgetContainer) {
        // The fields are assigned before super.start so that dialog setup, including the stage
        // title, sees the chosen order and direction.
        this.order = order;
        this.marketOrder = marketOrder;
        this.tickUp = tickUp;

        super.start(widgetContainer);

        // Fire a request to get initial defaults
        updateDefaultValues(order);

        // Get data to configure advice and compliance
        configureData(order);

        // The defaults request and the data load above are fired before the widgets below are
        // filled. Their receivers update the view whenever the replies arrive.
        WorkingTickLineOrderPadView view = getView();

        // Configure widgets
        AccountProxy account = order.getAccountProxy();
        // The same account feeds the account details and the compliance searches; the wrapper
        // gives ComplianceHelper a read-only property around it.
        orderHelper.configureAccountDetails(account);
        complianceHelper.configureSearches(new ReadOnlyObjectWrapper<>(account));
        orderHelper.configureInstrumentDetails(order);
        marketInfoHelper.configureMarketInfo(order);

        // Configure side and display values
        configureSide(marketOrder.sideProperty().getValue());
        view.setDestinationAndOrderType(
                order.getInstrument(),
                order.destinationProperty().getValue(),
                order.exchangeMarketProperty().getValue(),
                order.currencyCodeProperty().getValue(),
                order.orderTypeProperty().getValue(),
                order.timeValidityTypeProperty().getValue());
        // Units and price are rendered from the market line's BigDecimal values through
        // FormatHelper, and the expiry date is copied as is.
        view.getUnits().setText(FormatHelper.bigDecimalToString(marketOrder.unitsProperty().getValue()));
        view.getExpiryDate().dateValueProperty().set(marketOrder.expiryDateProperty().getValue());
        view.getPrice().setText(FormatHelper.bigDecimalToString(marketOrder.priceProperty().getValue()));

        view.setPlacer(order.currentInstructionProperty().getValue().placerProperty().getValue());

        // Remember the startTime, adjusted to server time by TimeProviderAspect
        JoinPoint joinPoint = Factory.makeJP(dateConstructorCall, this, null);
        // The slot order matters: index 0 holds the presenter and index 1 the join point, matching
        // the casts in the closure's run.
        Object[] closureState = new Object[2];
        closureState[0] = this;
        closureState[1] = joinPoint;
        // serverTimeOffsetDate runs the closure, which builds a Date through currentDate, and
        // returns it adjusted to server time; the result is cast back to Date.
        startTime = (Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
                new WorkingTickLineOrderPadPresenterTimeClosure(closureState).linkClosureAndJoinPoint(4096));
    }

    @Override
    public void onStop() {
        // The market info helper and the view are released before the base class stops the
        // presenter.
        marketInfoHelper.destroy();
        getView().destroy();
        super.onStop();
    }

    protected Modality getDialogStageModality() {
        // NONE leaves the other windows usable while this dialog is open.
        return Modality.NONE;
    }

    protected boolean isPseudoSingleton() {
        return true;
    }

    public void cancel() {
        // Closes the dialog without sending anything.
        dismiss();
    }

    public boolean isTickUp() {
        return tickUp;
    }

    public void tickLine() {
        // Invalid advice returns before the buttons are disabled, so the form stays editable and
        // no request is sent.
        if (!adviceHelper.isValid()) {
            return;
        }
        final WorkingTickLineOrderPadView view = getView();
        final ButtonState buttonState = view.getButtonState();
        // The buttons stay disabled until finallyHandler or onFailure restores them, which blocks
        // a second submit while a request is pending.
        buttonState.disable();

        // Passed to TradingResultHelper with successHandler, so how the two are run after a reply
        // is decided there.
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

        UserProxy takenBy;
        EntityId takenById;
        takenBy = view.getTakenBy();
        // With no taken-by user selected, a null id is sent.
        takenById = takenBy != null ? takenBy.entityId() : null;
        // Blank placer and instruction text become null through nullIfEmpty.
        String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
        Date placedTimestamp = view.getPlacedDateTime().getDateValue();
        String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
        OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
        // The advice is stamped with the server-adjusted startTime recorded when the dialog
        // opened.
        AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
        AdviserTradingContext adviserTradingContext = adviserTradingContextProvider.get();
        Request request;
        // Both branches send the same arguments and differ only in the context method chosen by
        // tickUp.
        if (tickUp) {
            request = adviserTradingContext.workingTickOrderLineUp(
                    order.getVersionedEntityId(),
                    takenById,
                    placer,
                    marketOrder.getEntityId(),
                    advice,
                    placedTimestamp,
                    opInstruction, orderMethod);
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
        // The receiver is built with the view node, and the success path hands the reply to
        // TradingResultHelper in ADVISER mode.
        request.fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {

            @Override
            public void onSuccess(TradingResultProxy response) {
                tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), response, successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
            }

            @Override
            public void onFailure(InvocationFailure failure) {
                // The base class handles the failure first, and then the buttons are restored,
                // since no finallyHandler runs on this path.
                super.onFailure(failure);
                buttonState.restore();
            }
        });
    }

    /**
     * Builds the defaults request from the order's side, account and legs, and from the exchange
     * market, order type and destination shown in the view at call time.
     */
    private void updateDefaultValues(Order order) {
        // Fire a request to get initial defaults
        Order.SideType side = order.orderSideProperty().getValue();
        // A missing order side is sent as a null side instead of being mapped.
        SideTypeProxy clientSide = side == null ? null : ClientObjectMapperUtil.mapClientOrderSideTypeProxy(side);
        AccountIdProxy accountId = order.getAccountIdProxy();
        OrderPadDefaultsRequestParamProxy param =
                EntityProxy.createProxy(OrderPadDefaultsRequestParamProxy.class);
        param.exchangeMarketProperty().setValue(getView().getExchangeMarket().getValue());
        param.accountIdProperty().setValue(accountId);
        param.legsProperty().setValue(OrderLegsUtil.convertListToProxies(order.getLegs()));
        param.sideProperty().setValue(clientSide);
        param.orderTypeProperty().setValue(ClientObjectMapperUtil.mapClientOrderTypeProxy(getView().getOrderType().getValue()));
        param.orderDestinationTypeProperty().setValue(getView().getOrderDestination().getValue());
        orderPadContextProvider.get().getDefaults(param).fire(new AbstractReceiver<OrderPadDefaultsProxy>() {

            @Override
            public void onSuccess(OrderPadDefaultsProxy defaults) {
                // A null reply is ignored and the view keeps its current values.
                if (defaults != null) {
                    getView().updateDefaults(defaults);
                }
            }

        });
    }

    private void configureSide(Order.SideType side) {
        // Only BUY and SELL tick a check box; any other side leaves both unticked.
        switch (side) {
            case BUY:
                getView().getBuyCheck().setSelected(true);
                break;
            case SELL:
                getView().getSellCheck().setSelected(true);
                break;
            default:
                break;
        }
    }

    private void configureData(final Order order) {
        // Data is loaded per account through OrderPadCache; on success, advice and compliance are
        // configured, and compliance also receives the order.
        orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>() {

            @Override
            public void onSuccess(OrderPadData orderPadData) {
                adviceHelper.configureData(orderPadData);
                complianceHelper.configureData(orderPadData, order);
            }
        });
    }

    // Body of the Date construction run by TimeProviderAspect through the closure
    static final Date currentDate(WorkingTickLineOrderPadPresenter presenter, JoinPoint joinPoint) {
        // Returns the local current time; TimeProviderAspect's serverTimeOffsetDate shifts the
        // result to server time.
        return new Date();
    }

    /**
     * Builds the static join point part for the Date constructor call, which start combines with
     * this presenter to form a JoinPoint.
     */
    private static void initJoinPointStaticParts() {
        Factory factory = new Factory("WorkingTickLineOrderPadPresenter.java", WorkingTickLineOrderPadPresenter.class);
        dateConstructorCall = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""),
                130);
    }

}
