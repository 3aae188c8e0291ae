/*
 * Drives a non-modal dialog that amends one market-order line of a working order and sends the
 * change to the server. The three-argument start stores the line, then doStart copies its values
 * into the view, fires asynchronous requests for pad defaults and cached pad data, and records a
 * start time through the time provider aspect. amendOrder reads the edited fields back, builds a
 * WorkingAmendOrderLineParametersProxy and fires it through the adviser trading context, keeping
 * the buttons disabled until a result or failure arrives. The strategy type and attribute values
 * are shared state: doStart seeds them from the line, the algorithm parameters dialog replaces
 * them, a destination without algo support empties the values, and amendOrder sends whatever they
 * hold at that moment.
 */
package au.com.bravitro.trademax.client.widget.orderpad.working.amendline;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsRequestParamProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.WorkingAmendOrderLineParametersProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.MarketInfoHelperFactory;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.util.ClientObjectMapperUtil;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.AbstractAmendingOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.params.AlgorithmParametersPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AttributeValuesHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.ComplianceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Short sell and client order type are currently taken from the market order.
 */
public class WorkingAmendLineOrderPadPresenter extends
        AbstractAmendingOrderPadPresenter<WorkingAmendLineOrderPadView> {
    
    private final OrderPadCache orderPadCache;
    private final Provider<AdviserTradingContext> adviserTradingContextProvider;
    private final TradingResultHelper tradingResultHelper;
    private final AppContext appContext;
    private final OrderPadFieldRules orderPadFieldRules;
    private final PresenterFactory presenterFactory;
    
    private final OrderHelper orderHelper;
    private final AdviceHelper adviceHelper;
    private final ComplianceHelper complianceHelper;
    private final MarketInfoHelper marketInfoHelper;
    
    /**
     * Read once from the current Shiro subject at construction; a permission change later in the
     * session does not reach this dialog.
     */
    private final boolean canExecuteShortSells;
    private final Provider<OrderPadContext> orderPadContextProvider;
    
    /**
     * Set in doStart and read without a null check by amendOrder, so amendOrder needs doStart to
     * have run first.
     */
    private Order order;
    /**
     * Set by start(Order, MarketOrder, Node) before super.start; doStart and amendOrder
     * dereference it without a null check.
     */
    private MarketOrder marketOrder;
    
    // Start time used when creating the order advice
    private Date startTime;
    
    /**
     * Algo attribute values sent with the amend: seeded from the market order in doStart, replaced
     * on save in the parameters dialog, and emptied when a destination without algo support is
     * chosen.
     */
    private List<AttributeValueBeanProxy> attributeValueBeans;
    /**
     * Strategy sent with the amend; set from the market order in doStart and replaced only by the
     * parameters dialog, so a destination change leaves it untouched.
     */
    private StrategyTypeProxy strategyType;
    
    // Join point passed to the time provider aspect when the start time is created
    private static final JoinPoint.StaticPart DATE_CONSTRUCTOR_CALL;
    
    static {
        // Built once per class; doStart combines this static part with the current presenter to
        // make the join point handed to the aspect.
        Factory factory = new Factory("WorkingAmendLineOrderPadPresenter.java",
                WorkingAmendLineOrderPadPresenter.class);
        DATE_CONSTRUCTOR_CALL = factory.makeSJP("constructor-call",
                factory.makeConstructorSig("1", "java.util.Date", "", "", ""),
                184);
    }
    
    @Inject
    public WorkingAmendLineOrderPadPresenter(
            WorkingAmendLineOrderPadView view,
            SceneFactory sceneFactory,
            OrderPadCache orderPadCache,
            Provider<OrderPadContext> orderPadContextProvider,
            Provider<AdviserTradingContext> adviserTradingContextProvider,
            TradingResultHelper tradingResultHelper,
            InstrumentSubscriptionManager instrumentSubscriptionManager,
            AppContext appContext,
            OrderPadFieldRules orderPadFieldRules,
            PresenterFactory presenterFactory,
            MarketInfoHelperFactory marketInfoHelperFactory) {
        // The helpers below all wrap this same view, so they and the presenter write to one set of
        // widgets.
        super(view, sceneFactory, instrumentSubscriptionManager);
        
        this.orderPadCache = orderPadCache;
        this.adviserTradingContextProvider = adviserTradingContextProvider;
        this.tradingResultHelper = tradingResultHelper;
        this.appContext = appContext;
        this.orderPadFieldRules = orderPadFieldRules;
        this.presenterFactory = presenterFactory;
        this.orderPadContextProvider = orderPadContextProvider;
        
        orderHelper = new OrderHelper(view, orderPadContextProvider);
        adviceHelper = new AdviceHelper(view.getAdviceWidget(), false);
        complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
        marketInfoHelper =
                marketInfoHelperFactory.getMarketInfoHelper(view
                                                                    .getMarketInfoWidget());
        
        // The result is pushed to the view straight away so the short-sell field matches the
        // permission before any data loads.
        canExecuteShortSells =
                SecurityUtils.getSubject().isPermitted(
                        ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
        getView().setShortSellEnabled(canExecuteShortSells);
    }
    
    @Override
    protected void configureDialogStage(Stage stage) {
        // The dialog has a fixed title and size regardless of the order shown.
        stage.setTitle("Amend Line");
        stage.setResizable(false);
    }
    
    @Override
    protected void viewDidShow() {
        // Runs after the view is shown, so focus lands on a widget that is already on screen.
        getView().initFocus();
    }
    
    @Override
    @Span
    public void start(Node parent) {
        super.start(parent);
    }
    
    /**
     * Starts the pad for amending the given market order line of the order.
     */
    @Span
    public void start(Order order, MarketOrder marketOrder, Node parent) {
        this.marketOrder = marketOrder;
        super.start(order, parent);
    }
    
    @Override
    @Span
    protected void doStart(Order order, Node parent, Instrument instrument) {
        this.order = order;
        super.start(parent);
        // Runs before setDestinationAndOrderType, so the defaults request uses whatever market,
        // order type and destination the view holds before this line's values are set.
        updateDefaultValues(order);
        
        configureData(order);
        
        WorkingAmendLineOrderPadView view = getView();
        
        AccountProxy account = order.getAccountProxy();
        orderHelper.configureAccountDetails(account);
        
        complianceHelper.configureSearches(new ReadOnlyObjectWrapper<AccountProxy>(
                account));
        orderHelper.configureInstrumentDetails(order);
        marketInfoHelper.configureMarketInfo(instrument.getInstrumentId(),
                order.exchangeMarketProperty(),
                order.currencyCodeProperty());
        
        // Only BUY and SELL tick a box; any other side leaves both boxes as they were.
        configureSide(marketOrder.sideProperty().get());
        view.setDestinationAndOrderType(instrument,
                marketOrder.exchangeMarketProperty().get(),
                marketOrder.currencyCodeProperty().get(),
                marketOrder.orderDestinationProperty().get(),
                marketOrder.orderTypeProperty().get(),
                marketOrder.timeValidityTypeProperty().get());
        view.getUnits().setText(FormatHelper.bigDecimalToString(marketOrder.unitsProperty()
                                                                        .get()));
        view.getShortSellQuantity()
                .setText(FormatHelper.bigDecimalToString(marketOrder.shortSellQuantityProperty()
                                                                 .get()));
        view.getExpiryDate().dateValueProperty()
                .set(marketOrder.expiryDateProperty().get());
        // When the order type cannot take a limit price the field is disabled and blanked instead
        // of showing the stored price.
        boolean canHaveLimitPrice =
                marketOrder.orderTypeProperty().get().canHaveLimitPrice();
        view.setPriceEnabled(canHaveLimitPrice);
        if (canHaveLimitPrice) {
            view.getPrice().setText(FormatHelper.bigDecimalToString(marketOrder.priceProperty()
                                                                            .get()));
        } else {
            view.getPrice().setText("");
        }
        view.getDisplayedUnits()
                .setText(FormatHelper.bigDecimalToString(marketOrder.displayedUnitsProperty()
                                                                 .get()));
        view.getUndisclosed().setSelected(marketOrder.undisclosedProperty()
                                                  .get());
        view.getMinimumExecutionQuantity()
                .setText(FormatHelper.bigDecimalToString(marketOrder.minimumExecutionQuantityProperty()
                                                                 .get()));
        view.getSingleFillMinimumQuantity()
                .setSelected(marketOrder.singleFillMinimumQuantityProperty()
                        .get());
        view.getPreferenceOnly().setSelected(
                marketOrder.preferenceOnlyProperty().get());
        view.setPlacer(order.currentInstructionProperty().get().placerProperty()
                               .get());
        view.getPrice().setInstrument(instrument);
        
        // These become the working values that amendOrder sends and that showDestinationParameters
        // offers for editing.
        attributeValueBeans =
                AttributeValuesHelper.asProxies(marketOrder.attributeValuesProperty());
        strategyType = marketOrder.strategyTypeProperty().get();
        
        // Best estimate of server's time, adjusted by the time provider aspect
        JoinPoint joinPoint = Factory.makeJP(DATE_CONSTRUCTOR_CALL, this, null);
        // startTime marks when the pad was opened, not when the amend is sent, because amendOrder
        // passes this stored value to createOrderAdvice.
        startTime = (Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
                new WorkingAmendLineOrderPadPresenter$AjcClosure1(new Object[] {this, joinPoint})
                        .linkClosureAndJoinPoint(4096));
    }
    
    @Override
    public void onStop() {
        // The market info helper and view are torn down before the parent stop logic runs.
        marketInfoHelper.destroy();
        getView().destroy();
        super.onStop();
    }
    
    protected Modality getDialogStageModality() {
        // Other application windows stay usable while this dialog is open.
        return Modality.NONE;
    }
    
    protected boolean isPseudoSingleton() {
        return true;
    }
    
    public void cancel() {
        // Closes the dialog without sending anything; edits in the fields are dropped.
        dismiss();
    }
    
    /**
     * If the advice is invalid it returns early, leaving the buttons enabled. Otherwise the
     * buttons stay disabled until the request ends: on success the result helper receives
     * successHandler, which closes the dialog, and finallyHandler, which restores the buttons; on
     * failure the default failure handling runs, then the buttons are restored.
     */
    public void amendOrder() {
        if (!adviceHelper.isValid()) {
            return;
        }
        WorkingAmendLineOrderPadView view = getView();
        final ButtonState buttonState = view.getButtonState();
        // Disabled before the request is built so a second click cannot send a duplicate amend
        // while this one is in flight.
        buttonState.disable();
        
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
        
        // Pick values from GUI
        Date expiryDate = view.getExpiryDate().getDateValue();
        BigDecimal price =
                FormatHelper.toBigDecimal(view.getPrice().getText(), false);
        BigDecimal units =
                FormatHelper.toBigDecimal(view.getUnits().getText(), true);
        BigDecimal shortSellQuantity =
                FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(),
                        true);
        UserProxy takenBy = view.getTakenBy();
        // No selected taker sends a null id instead of failing.
        EntityId takenById = takenBy != null ? takenBy.entityId() : null;
        // Blank text is sent as null, so an empty placer field clears rather than sends "".
        String placer =
                FormatHelper.nullIfEmpty(view.getPlacer().getText());
        Order.TimeValidityType timeValidityType =
                view.getValidity().getValue();
        Date placedTimestamp = view.getPlacedDateTime().getDateValue();
        String opInstruction =
                FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
        OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
        ExchangeMarket exchangeMarket =
                getView().getExchangeMarket().getValue();
        String currencyCode =
                getView().getCurrencyCode().getValue();
        OrderDestinationTypeProxy destination =
                view.getOrderDestination().getValue();
        Order.ClientOrderType orderType = view.getOrderType().getValue();
        // Uses the start time captured in doStart, not the current time.
        AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
        BigDecimal displayedQuantity =
                FormatHelper.toBigDecimal(view.getDisplayedUnits().getText(),
                        true);
        boolean undisclosed = view.getUndisclosed().isSelected();
        BigDecimal
                minimumExecutionQuantity =
                FormatHelper.toBigDecimal(view.getMinimumExecutionQuantity()
                        .getText(), true);
        boolean singleFillMinimumQuantity =
                view.getSingleFillMinimumQuantity().isSelected();
        boolean preferenceOnly =
                view.getPreferenceOnly().isSelected();
        
        // Create the params to send to the server
        WorkingAmendOrderLineParametersProxy params =
                EntityProxy.createProxy(WorkingAmendOrderLineParametersProxy.class);
        params.setOrderId(order.getVersionedEntityId());
        params.setTakenById(takenById);
        params.setOrderPlacer(placer);
        params.setMarketOrderId(marketOrder.getEntityId());
        params.setExpiryDate(expiryDate);
        params.setExchangeMarket(exchangeMarket);
        params.setCurrencyCode(currencyCode);
        params.setOrderDestination(destination);
        // A null order type leaves the client order type unset; otherwise it is mapped by constant
        // name, so a constant named X becomes the proxy constant named X, and a name the proxy
        // enum lacks makes valueOf throw IllegalArgumentException.
        if (orderType != null) {
            ClientOrderTypeProxy orderTypeProxy =
                    ClientOrderTypeProxy.valueOf(orderType.name());
            params.setClientOrderType(orderTypeProxy);
        }
        // Transaction type and legs are set to null explicitly rather than taken from the order or
        // line.
        params.setTransactionType(null);
        params.setPrice(price);
        // Same name-based mapping as the order type; a null validity leaves the field unset.
        if (timeValidityType != null) {
            TimeValidityTypeProxy timeValidityTypeProxy =
                    TimeValidityTypeProxy.valueOf(timeValidityType
                            .name());
            params.setTimeValidity(timeValidityTypeProxy);
        }
        params.setUnits(units);
        params.setShortSellQuantity(shortSellQuantity);
        params.setLegs(null);
        params.setOrderInstructionAdvice(advice);
        params.setPlacedTimestamp(placedTimestamp);
        params.setOpInstruction(opInstruction);
        params.setOrderMethod(orderMethod);
        params.setDisplayedQuantity(displayedQuantity);
        params.setUndisclosed(undisclosed);
        params
                .setMinimumExecutionQuantity(minimumExecutionQuantity);
        params.setPreferenceOnly(preferenceOnly);
        params.setSingleFillMinimumQuantity(singleFillMinimumQuantity);
        // Both come from presenter state, so any save in the parameters dialog or a destination
        // change that cleared the values is reflected here.
        params.setStrategyType(strategyType);
        params.setAttributeValues(attributeValueBeans);
        
        // The receiver is bound to the view's node, which the result helper also uses for any
        // messages it shows.
        adviserTradingContextProvider.get()
                .workingAmendOrderLineV2(params)
                .fire(new AbstractReceiver<TradingResultProxy>(getView()
                        .asNode()) {
                    @Override
                    public void onSuccess(TradingResultProxy response) {
                        tradingResultHelper.handleInstructionExecuteResult(getView()
                                                                                   .asNode(),
                                response,
                                successHandler,
                                finallyHandler,
                                TradingResultHelper.Mode.ADVISER);
                    }
                    
                    @Override
                    public void onFailure(InvocationFailure failure) {
                        // The default failure handling runs first; restoring the buttons here is
                        // required because finallyHandler is only reached through the success
                        // path.
                        super.onFailure(failure);
                        buttonState.restore();
                    }
                });
    }
    
    /**
     * Builds a defaults request from the order's side, account and legs plus the view's current
     * market, order type and destination; a null side is sent as null rather than mapped. A null
     * response is ignored, so the view keeps its values.
     */
    private void updateDefaultValues(Order order) {
        Order.SideType orderSide = order.orderSideProperty().get();
        SideTypeProxy side =
                orderSide == null ? null : ClientObjectMapperUtil.mapClientOrderSideTypeProxy(orderSide);
        AccountIdProxy accountId =
                order.getAccountIdProxy();
        
        OrderPadDefaultsRequestParamProxy requestParam =
                EntityProxy.createProxy(OrderPadDefaultsRequestParamProxy.class);
        requestParam.exchangeMarketProperty().setValue(
                getView().getExchangeMarket().getValue());
        requestParam.accountIdProperty().setValue(accountId);
        requestParam.legsProperty().setValue(
                OrderLegsUtil.convertListToProxies(order.getLegs()));
        requestParam.sideProperty().setValue(side);
        requestParam.orderTypeProperty().setValue(
                ClientObjectMapperUtil.mapClientOrderTypeProxy(
                        getView().getOrderType().getValue()));
        requestParam.orderDestinationTypeProperty().setValue(
                getView().getOrderDestination().getValue());
        
        orderPadContextProvider.get().getDefaults(requestParam)
                .fire(new AbstractReceiver<OrderPadDefaultsProxy>() {
                    @Override
                    public void onSuccess(OrderPadDefaultsProxy defaults) {
                        if (defaults != null) {
                            getView().updateDefaults(defaults);
                        }
                    }
                });
    }
    
    /**
     * Selects the check box matching the side; the view's widgets are set directly, with no change
     * sent to the order.
     */
    private void configureSide(Order.SideType side) {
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
    
    /**
     * Loads pad data for the order's account through the cache; on response it configures the
     * advice and compliance helpers, and the order is final so the callback can reach it.
     */
    private void configureData(final Order order) {
        orderPadCache.loadData(order.getAccountIdProxy(),
                new AbstractReceiver<OrderPadData>() {
                    @Override
                    public void onSuccess(OrderPadData response) {
                        adviceHelper.configureData(response);
                        complianceHelper.configureData(response, order);
                    }
                });
    }
    
    public boolean canExecuteShortSells() {
        // Returns the permission captured at construction.
        return this.canExecuteShortSells;
    }
    
    public void onDestinationChanged(OrderDestinationTypeProxy destination) {
        // Only the attribute values are cleared; the strategy type is kept. The empty list
        // replaces the field, so values saved earlier are not restored when an algo destination is
        // chosen again.
        if (!OrderDestinationTypeProxy.supportsAlgos(destination)) {
            attributeValueBeans = Collections.emptyList();
        }
    }
    
    public void showDestinationParameters() {
        // Takes the destination currently selected in the view, which may differ from the line's
        // stored destination.
        OrderDestinationTypeProxy orderDestination =
                getView().getOrderDestination().getSelectionModel()
                        .getSelectedItem();
        // The dialog is given the current strategy and values; nothing is sent until amendOrder
        // runs, and cancelling the dialog leaves both fields as they were.
        presenterFactory.getAlgorithmParametersPresenter(orderDestination,
                true,
                strategyType,
                attributeValueBeans,
                new AlgorithmParametersPresenter.OnSaveCallback() {
                    @Override
                    public void onSave(StrategyTypeProxy strategy,
                            List<AttributeValueBeanProxy> valueBeans) {
                        // Both fields are replaced together so the strategy and its values stay
                        // consistent.
                        strategyType = strategy;
                        attributeValueBeans =
                                valueBeans;
                    }
                })
                .start(getView().asNode());
    }
    
    // Body of the start time creation, run by the time provider aspect
    static final Date newDate(WorkingAmendLineOrderPadPresenter presenter, JoinPoint joinPoint) {
        // Both arguments are unused; the result is the local clock's current time, which the
        // aspect may then adjust.
        return new Date();
    }
}
