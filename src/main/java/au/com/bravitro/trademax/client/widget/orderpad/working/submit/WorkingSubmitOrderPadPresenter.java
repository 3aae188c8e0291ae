/*
 * Lets an adviser submit a line against an existing working order from a non-modal dialog. doStart
 * copies the order's fields into the view and fires two asynchronous loads: server-side pad
 * defaults and cached account data for the advice and compliance helpers. It also keeps the
 * order's strategy and algorithm attributes, which the parameters dialog or a destination change
 * can later replace. submitOrder reads the edited fields back into a
 * WorkingOrderSubmitParametersProxy and fires it through the adviser trading context, keeping the
 * view's buttons disabled until the result is handled. onStop releases the market info helper and
 * the view.
 */
package au.com.bravitro.trademax.client.widget.orderpad.working.submit;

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
import au.com.bravitro.trademax.client.domain.trading.WorkingOrderSubmitParametersProxy;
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

/**
 * Extends the amending order pad presenter, and fills the pad from an existing working order
 * through doStart rather than starting from a blank pad.
 */
public class WorkingSubmitOrderPadPresenter extends
        AbstractAmendingOrderPadPresenter<WorkingSubmitOrderPadView> {

    /**
     * Supplies the per-account OrderPadData that configureData hands to the advice and compliance
     * helpers.
     */
    private final OrderPadCache                 orderPadCache;
    private final TradingResultHelper           tradingResultHelper;
    /**
     * Both contexts are held as providers, and each request calls get() at the moment it is sent
     * rather than keeping one context instance.
     */
    private final Provider<AdviserTradingContext> adviserTradingContextProvider;
    private final Provider<OrderPadContext>           orderPadContextProvider;

    private final PresenterFactory presenterFactory;
    private final OrderHelper orderHelper;
    private final AdviceHelper adviceHelper;
    private final ComplianceHelper complianceHelper;
    private final MarketInfoHelper marketInfoHelper;


    /**
     * Set at the end of doStart and passed to createOrderAdvice on submit, so the advice is built
     * relative to when the pad was filled.
     */
    private Date startTime;
    /**
     * Read once from the Shiro subject in the constructor, so a permission change after the pad
     * opens is not picked up. It also decides whether doStart fills the short-sell field.
     */
    private final boolean canExecuteShortSells;

    /**
     * Algorithm attributes sent with the submission. They start as a copy from the order, are
     * replaced when the parameters dialog saves, and are emptied when a destination without algo
     * support is chosen.
     */
    private List<AttributeValueBeanProxy> attributeValueBeans;

    /**
     * Follows the same path as attributeValueBeans, except that a destination change never clears
     * it.
     */
    private StrategyTypeProxy strategyType;

    @Inject
    public WorkingSubmitOrderPadPresenter(final WorkingSubmitOrderPadView view,
            final SceneFactory sceneFactory,
            final OrderPadCache orderPadCache,
            final Provider<OrderPadContext> orderPadContextProvider,
            final Provider<AdviserTradingContext> adviserTradingContextProvider,
            final TradingResultHelper tradingResultHelper,
            final InstrumentSubscriptionManager instrumentSubscriptionManager,
            final PresenterFactory presenterFactory,
            final MarketInfoHelperFactory marketInfoHelperFactory) {
        super(view, sceneFactory, instrumentSubscriptionManager);

        this.orderPadCache = orderPadCache;
        this.adviserTradingContextProvider = adviserTradingContextProvider;
        this.tradingResultHelper = tradingResultHelper;
        this.presenterFactory = presenterFactory;
        this.orderPadContextProvider = orderPadContextProvider;

        // Each helper is built around this presenter's own view widgets. Only marketInfoHelper is
        // released explicitly in onStop.
        orderHelper = new OrderHelper(view, orderPadContextProvider);
        adviceHelper = new AdviceHelper(view.getAdviceWidget(), false);
        complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
        marketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(view.getMarketInfoWidget());

        // The permission check runs for the current Shiro subject, and the result enables or
        // disables the short-sell control straight away.
        canExecuteShortSells = SecurityUtils.getSubject()
                .isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
        getView().setShortSellEnabled(canExecuteShortSells);
    }

    @Override
    protected void configureDialogStage(final Stage stage) {
        stage.setTitle("Submit Line");
        stage.setResizable(false);
    }

    @Override
    protected Modality getDialogStageModality() {
        // NONE leaves the application's other windows usable while this pad is open.
        return Modality.NONE;
    }

    @Override
    protected void viewDidShow() {
        getView().initFocus();
    }

    /**
     * The working order captured in doStart. submitOrder reads its versioned entity id, so doStart
     * must have run before a submit.
     */
    private Order order;

    @Override
    @Span
    public void start(final Node root) {
        super.start(root);
    }

    @Override
    @Span
    protected void doStart(final Order workingOrder,
         final Node root, final Instrument instrument) {

        // The order is stored before anything else, so later handlers that read the field see this
        // order.
        this.order = workingOrder;
        super.start(root);
        // The defaults request reads the view's exchange market, order type and destination here,
        // before setDestinationAndOrderType below loads them from the order. The request therefore
        // carries whatever the view held at this point.
        updateDefaultValues(workingOrder);
        // Asynchronous: the advice and compliance helpers are configured only when the cached
        // account data arrives, which may be after the view has been filled below.
        configureData(workingOrder);
        final WorkingSubmitOrderPadView view = getView();
        // FIXME rename? It's not the account of the order we use it's the account of the selected
        // AccountParty which could be the OrderingParty or the Adviser based on the Order
        final AccountProxy account = workingOrder.getAccountProxy();

        orderHelper.configureAccountDetails(account);
        // FIXME Shouldn't this pass the order account not the account of party so that don't
        // have to pass in the working order as it is just the client code
        complianceHelper.configureSearches(new ReadOnlyObjectWrapper<>(account));
        orderHelper.configureInstrumentDetails(workingOrder);
        marketInfoHelper.configureMarketInfo(instrument.getInstrumentId(),
                workingOrder.exchangeMarketProperty(), workingOrder.currencyCodeProperty());

        // No account party ProxyTypes configured here

        configureSide(workingOrder.orderSideProperty().getValue());

        // Destination, market, currency, order type and validity are set together in one call,
        // because the view may constrain some of these choices by the others and by the
        // instrument.
        view.setDestinationAndOrderType(instrument, workingOrder.destinationProperty().getValue(),
                workingOrder.exchangeMarketProperty().getValue(), workingOrder.currencyCodeProperty().getValue(),
                workingOrder.orderTypeProperty().getValue(), workingOrder.timeValidityTypeProperty().getValue());
        view.getExpiryDate().dateValueProperty().set(
                workingOrder.expiryDateProperty().getValue());
        // The placer is taken from the order's current instruction, not from the order itself.
        view.setPlacer(workingOrder.currentInstructionProperty().getValue().placerProperty().getValue());

        view.getPrice().setText(
                FormatHelper.bigDecimalToString(workingOrder.priceProperty().getValue()));

        view.getDisplayedUnits().setText(
                FormatHelper.bigDecimalToString(workingOrder.displayedUnitsProperty().getValue()));
        view.getUndisclosed().setSelected(workingOrder.undisclosedProperty().getValue());

        view.getMinimumExecutionQuantity().setText(
                FormatHelper.bigDecimalToString(workingOrder.minimumExecutionQuantityProperty()
                        .getValue()));

        view.getSingleFillMinimumQuantity().setSelected(
                workingOrder.singleFillMinimumQuantityProperty().getValue());
        view.getPreferenceOnly().setSelected(workingOrder.preferenceOnlyProperty().get());

        // FIXME Why are us not showing the amend quantity?
        // FIXME Display single leg quantity
        view.getUnits().setText(FormatHelper.bigDecimalToString(workingOrder.getUnitsRemainingForSubmit()));

        // Without the short-sell permission the field is set to null text and left empty, and
        // submitOrder then parses that empty text.
        view.getShortSellQuantity().setText(canExecuteShortSells ?
                FormatHelper.bigDecimalToString(workingOrder.getShortSellQuantityRemainingForSubmit()) :
                null);

        view.getPrice().setInstrument(instrument);

        // Attributes are converted to proxies and the strategy captured into fields, so the
        // parameters dialog edits these copies and submitOrder sends them.
        attributeValueBeans = AttributeValuesHelper.asProxies(workingOrder.attributeValuesProperty());
        strategyType = workingOrder.strategyTypeProperty().getValue();


        // Offset to server time by the TimeProviderAspect
        startTime = new Date();
    }

    @Override
    public void onStop() {
        // Destroy the market info helper
        marketInfoHelper.destroy();
        // Destroy the associated view components too.
        getView().destroy();
        super.onStop();
    }

    @Override
    protected boolean isPseudoSingleton() {
        return true;
    }

    public void cancel() {
        // Closes the pad without sending anything.
        dismiss();
    }

    public void submitOrder() {

        // Invalid advice stops the submit before the buttons are disabled, so there is nothing to
        // restore.
        if (!adviceHelper.isValid()) {
            return;
        }

        final WorkingSubmitOrderPadView view = getView();

        // Disable button while processing
        final ButtonState buttonState = view.getButtonState();
        // The buttons stay disabled until finallyHandler runs or onFailure restores them, which
        // prevents a double submission while the request is in flight.
        buttonState.disable();

        Runnable finallyHandler = new Runnable() {

            @Override
            public void run() {
                buttonState.restore();
            }
        };

        // Closes the pad. handleInstructionExecuteResult decides whether this or only
        // finallyHandler runs for a given result.
        Runnable successHandler = new Runnable() {

            @Override
            public void run() {
                dismiss();
            }
        };

        // Expiry Date
        Date expiryDate = view.getExpiryDate().getDateValue();
        BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
        // Units
        BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
        // Short Sell Units
        BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);
        // Placed By
        UserProxy takenBy = view.getTakenBy();
        // Taken-by is optional; with no user selected the parameter id is null.
        EntityId takenById = takenBy != null? takenBy.entityId() : null;
        // Empty text becomes null, so the server receives null rather than an empty string for a
        // blank placer or instruction.
        String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
        // Validity
        Order.TimeValidityType timeValidityType = view.getValidity().getValue();
        Date placedTimestamp = view.getPlacedDateTime().getDateValue();
        // Op instruction
        String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
        // Order method
        OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
        ExchangeMarket exchangeMarket = getView().getExchangeMarket().getValue();

        String currencyCode = getView().getCurrencyCode().getValue();
        OrderDestinationTypeProxy destination = view.getOrderDestination().getValue();
        Order.ClientOrderType orderType = view.getOrderType().getValue();

        // Order Advice
        AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);

        // Display quantity
        BigDecimal displayedQuantity = FormatHelper.toBigDecimal(view.getDisplayedUnits().getText(), true);
        // Undisclosed quantity
        boolean undisclosed = view.getUndisclosed().isSelected();

        // Minimum execution quantity
        BigDecimal minimumExecutionQuantity = FormatHelper.toBigDecimal(view.getMinimumExecutionQuantity().getText(), true);
        // Single fill mininum quantity
        boolean singleFillMinimumQuantity = view.getSingleFillMinimumQuantity().isSelected();

        boolean preferenceOnly = view.getPreferenceOnly().isSelected();

        WorkingOrderSubmitParametersProxy params =
                EntityProxy.createProxy(WorkingOrderSubmitParametersProxy.class);
        params.setOrderId(order.getVersionedEntityId());
        params.setTakenById(takenById);
        params.setOrderPlacer(placer);
        params.setExpiryDate(expiryDate);
        params.setExchangeMarket(exchangeMarket);
        params.setCurrencyCode(currencyCode);
        params.setOrderDestination(destination);
        // The view's enum is mapped to the proxy enum by constant name, so both must declare the
        // same names or valueOf throws IllegalArgumentException. When no type is selected the
        // setter is skipped.
        if (orderType != null) {
            final ClientOrderTypeProxy orderTypeProxy = ClientOrderTypeProxy.valueOf(orderType.name());
            params.setClientOrderType(orderTypeProxy);
        }

        // Transaction type and legs are sent as null explicitly. The submission carries only the
        // single-line quantities set here.
        params.setTransactionType(null);
        params.setPrice(price);
        if(timeValidityType != null) {
            final TimeValidityTypeProxy timeValidityTypeProxy = TimeValidityTypeProxy.valueOf(timeValidityType.name());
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
        params.setMinimumExecutionQuantity(minimumExecutionQuantity);
        params.setPreferenceOnly(preferenceOnly);
        params.setSingleFillMinimumQuantity(singleFillMinimumQuantity);
        // These may be the values copied in doStart or those saved through
        // showDestinationParameters, or empty attributes after a destination change.
        params.setStrategyType(strategyType);
        params.setAttributeValues(attributeValueBeans);

        // The receiver is bound to the view's node. Success hands the result, with both handlers,
        // to the trading result helper in adviser mode.
        adviserTradingContextProvider.get()
                .workingSubmitOrderV2(params)
                .fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {
                    @Override
                    public void onSuccess(final TradingResultProxy response) {
                        tradingResultHelper.handleInstructionExecuteResult(getView().asNode(),
                                response, successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
                    }

                    @Override
                    public void onFailure(final InvocationFailure failure) {
                        // The superclass handling runs first, then the buttons are restored so the
                        // user can correct the line and try again. On success, restoring is left
                        // to finallyHandler.
                        super.onFailure(failure);
                        // Only allow capture the orders is things went wrong
                        buttonState.restore();
                    }
                });
    }

    /**
     * Builds a defaults request from the order's side, account and legs and the view's current
     * selections. A null response is ignored, and failures use the receiver's inherited handling.
     */
    private void updateDefaultValues(final Order order) {
        Order.SideType orderSide = order.orderSideProperty().getValue();
        // A missing side is sent as null instead of being mapped.
        SideTypeProxy side = orderSide == null? null : ClientObjectMapperUtil.mapClientOrderSideTypeProxy(orderSide);
        AccountIdProxy accountId = order.getAccountIdProxy();

        // Generate a request for exchange information from the server
        final OrderPadDefaultsRequestParamProxy requestParam =
                EntityProxy.createProxy(OrderPadDefaultsRequestParamProxy.class);
        requestParam.exchangeMarketProperty().setValue(getView().getExchangeMarket().getValue());
        requestParam.accountIdProperty().setValue(accountId);
        requestParam.legsProperty()
                .setValue(OrderLegsUtil.convertListToProxies(order.getLegs()));
        requestParam.sideProperty().setValue(side);
        requestParam.orderTypeProperty().setValue((ClientObjectMapperUtil.mapClientOrderTypeProxy(getView().getOrderType().getValue())));
        requestParam.orderDestinationTypeProperty().setValue(getView().getOrderDestination().getValue());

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
     * Only BUY and SELL select a checkbox; any other side leaves both unchanged.
     */
    private void configureSide(final Order.SideType side) {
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
     * Loads cached pad data for the order's account, then configures advice before compliance.
     * Compliance also receives the order itself.
     */
    private void configureData(final Order order) {
        orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>() {
            @Override
            public void onSuccess(final OrderPadData response) {
                adviceHelper.configureData(response);
                complianceHelper.configureData(response, order);
            }
        });
    }

    public boolean canExecuteShortSells() {
        return canExecuteShortSells;
    }

    /**
     * A destination without algo support clears the attributes but keeps strategyType. Switching
     * to such a destination and back therefore leaves the attributes empty until the parameters
     * dialog is saved again.
     */
    public void onDestinationChanged(OrderDestinationTypeProxy destination) {
        if (!OrderDestinationTypeProxy.supportsAlgos(destination)) {
            this.attributeValueBeans = Collections.emptyList();
        }
    }

    /**
     * Opens the algorithm parameters dialog for the currently selected destination, seeded with
     * the current strategy and attributes. Nothing is sent until submitOrder.
     */
    public void showDestinationParameters() {
        final WorkingSubmitOrderPadView view = getView();
        final OrderDestinationTypeProxy orderDestination =
                view.getOrderDestination().getSelectionModel().getSelectedItem();

        presenterFactory.getAlgorithmParametersPresenter(
                orderDestination, true, strategyType, attributeValueBeans, new AlgorithmParametersPresenter.OnSaveCallback() {

            @Override
            public void onSave(final StrategyTypeProxy strategy,
                    final List<AttributeValueBeanProxy> valueBeans) {

                // Qualified this is needed inside the anonymous callback. Saving replaces both
                // fields together, so the strategy and its attributes stay paired.
                WorkingSubmitOrderPadPresenter.this.strategyType = strategy;
                WorkingSubmitOrderPadPresenter.this.attributeValueBeans = valueBeans;
            }
        }).start(view.asNode());
    }
}
