/*
 * Drives the non-modal "Amend Line" dialog, where an operator changes one market order line of a
 * working order and sends the change to the server. A caller passes the order and market order to
 * start. doStart then receives the instrument, fills the view from the market order and wires up
 * the account, compliance and market info helpers. It also starts asynchronous requests for order
 * pad defaults, cached account data and the order's audit events. The strategy type and algorithm
 * attribute values read from the market order are kept as mutable state, which a destination
 * change or the algorithm parameters dialog can replace. amendOrder reads the view back into a
 * parameters proxy, fires it through the adviser trading context, and dismisses the dialog once
 * the result handler reports success.
 */
package au.com.bravitro.trademax.client.widget.orderpad.operator.working.amendline;

import au.com.bravitro.trademax.client.AppContext;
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
import au.com.bravitro.trademax.client.domain.trading.OrderAuditEventProxy;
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
import au.com.bravitro.trademax.client.orders.OrderInstruction;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.ClientContext;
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
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AttributeValuesHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OperatorComplianceHelper;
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
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;

public class OperatorWorkingAmendLineOrderPadPresenter extends AbstractAmendingOrderPadPresenter<OperatorWorkingAmendLineOrderPadView>
{
    private final OrderPadCache orderPadCache;
    private final Provider<AdviserTradingContext> adviserTradingContextProvider;
    private final Provider<ClientContext> clientContextProvider;
    private final TradingResultHelper tradingResultHelper;
    private final AppContext appContext;
    private final OrderPadFieldRules orderPadFieldRules;
    private final PresenterFactory presenterFactory;
    private final OrderHelper orderHelper;
    private final OperatorComplianceHelper complianceHelper;
    private final MarketInfoHelper marketInfoHelper;
    /**
     * Read once at construction from the current Shiro subject, so a permission change after the
     * dialog opens does not reach this presenter.
     */
    private final boolean canExecuteShortSells;
    private final Provider<OrderPadContext> orderPadContextProvider;

    /**
     * Both must be set before doStart fills the view: marketOrder is assigned in start(Order,
     * MarketOrder, Node) and order at the top of doStart.
     */
    private Order order;
    private MarketOrder marketOrder;
    /**
     * Algorithm state sent with every amendment. It is loaded from the market order in doStart,
     * replaced when the algorithm parameters dialog saves, and its attribute values are emptied
     * when the chosen destination has no algo support.
     */
    private List<AttributeValueBeanProxy> attributeValueBeans;
    private StrategyTypeProxy strategyType;

    @Inject
    public OperatorWorkingAmendLineOrderPadPresenter(OperatorWorkingAmendLineOrderPadView view, SceneFactory sceneFactory, OrderPadCache orderPadCache, Provider<OrderPadContext> orderPadContextProvider, Provider<AdviserTradingContext> adviserTradingContextProvider, Provider<ClientContext> clientContextProvider, TradingResultHelper tradingResultHelper, InstrumentSubscriptionManager instrumentSubscriptionManager, AppContext appContext, OrderPadFieldRules orderPadFieldRules, PresenterFactory presenterFactory, MarketInfoHelperFactory marketInfoHelperFactory)
    {
        super(view, sceneFactory, instrumentSubscriptionManager);
        this.orderPadCache = orderPadCache;
        this.adviserTradingContextProvider = adviserTradingContextProvider;
        this.clientContextProvider = clientContextProvider;
        this.tradingResultHelper = tradingResultHelper;
        this.appContext = appContext;
        this.orderPadFieldRules = orderPadFieldRules;
        this.presenterFactory = presenterFactory;

        // Both helpers get the same view and order pad context provider as this presenter, so
        // their updates land in this dialog's widgets.
        orderHelper = new OrderHelper(view, orderPadContextProvider);
        complianceHelper = new OperatorComplianceHelper(view, orderPadContextProvider);
        marketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(view.getMarketInfoWidget());

        this.orderPadContextProvider = orderPadContextProvider;

        canExecuteShortSells = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
        // The permission result goes to the view straight away, so the view's short sell setting
        // is in place before any order is loaded.
        getView().setShortSellEnabled(canExecuteShortSells);
    }

    @Override
    protected void configureDialogStage(Stage stage)
    {
        stage.setTitle("Amend Line");
        stage.setResizable(false);
    }

    @Override
    protected void viewDidShow()
    {
        getView().initFocus();
    }

    /**
     * Entry point for amending a line. marketOrder must be stored before delegating, because
     * doStart reads it for nearly every view field and would throw a NullPointerException if it
     * were still null.
     */
    @Span
    public void start(Order order, MarketOrder marketOrder, Node parent)
    {
        this.marketOrder = marketOrder;
        super.start(order, parent);
    }

    @Override
    @Span
    public void start(Node parent)
    {
        super.start(parent);
    }

    /**
     * Fills the dialog for the given order. Defaults, cached account data and audit events arrive
     * later through receivers, so those updates land after the synchronous field setup below has
     * finished.
     */
    @Override
    protected void doStart(Order order, Node parent, Instrument instrument)
    {
        this.order = order;

        // Calls the base class start(Node) directly rather than going through this class's own
        // override of start(Node).
        super.start(parent);

        //get default values from server and then configure the view
        updateDefaultValues(order);
        configureData(order);

        final OperatorWorkingAmendLineOrderPadView view = getView();

        AccountProxy account = order.getAccountProxy();
        orderHelper.configureAccountDetails(account);

        // The compliance searches take an observable account; here it is a read-only wrapper
        // around this order's account, which nothing in this presenter replaces.
        complianceHelper.configureSearches(new ReadOnlyObjectWrapper<>(account));

        orderHelper.configureInstrumentDetails(order);
        marketInfoHelper.configureMarketInfo(instrument.getInstrumentId(), order.exchangeMarketProperty(), order.currencyCodeProperty());

        // Side, destination, order type, quantities and flags all come from the market order line
        // being amended, not from the parent order.
        configureSide(marketOrder.sideProperty().getValue());
        view.setDestinationAndOrderType
                (
                        instrument,
                        marketOrder.exchangeMarketProperty().getValue(),
                        marketOrder.currencyCodeProperty().getValue(),
                        marketOrder.orderDestinationProperty().getValue(),
                        marketOrder.orderTypeProperty().getValue(),
                        marketOrder.timeValidityTypeProperty().getValue()
                );

        view.getUnits().setText(FormatHelper.bigDecimalToString(marketOrder.unitsProperty().getValue()));
        view.getShortSellQuantity().setText(FormatHelper.bigDecimalToString(marketOrder.shortSellQuantityProperty().getValue()));

        view.getExpiryDate().dateValueProperty().set(marketOrder.expiryDateProperty().getValue());

        // Order types that cannot carry a limit price get a disabled, empty price field; otherwise
        // the market order's current price is shown.
        final boolean canHaveLimitPrice = marketOrder.orderTypeProperty().getValue().canHaveLimitPrice();
        view.setPriceEnabled(canHaveLimitPrice);
        if (canHaveLimitPrice)
        {
            view.getPrice().setText(FormatHelper.bigDecimalToString(marketOrder.priceProperty().getValue()));
        }
        else
        {
            view.getPrice().setText("");
        }
        view.getDisplayedUnits().setText(FormatHelper.bigDecimalToString(marketOrder.displayedUnitsProperty().getValue()));
        view.getUndisclosed().setSelected(marketOrder.undisclosedProperty().getValue());
        view.getMinimumExecutionQuantity().setText(FormatHelper.bigDecimalToString(marketOrder.minimumExecutionQuantityProperty().getValue()));
        view.getSingleFillMinimumQuantity().setSelected(marketOrder.singleFillMinimumQuantityProperty().getValue());
        view.getPreferenceOnly().setSelected(marketOrder.preferenceOnlyProperty().get());
        // Placer and operator instructions come from the order's current instruction rather than
        // from the market order.
        view.setPlacer(order.currentInstructionProperty().getValue().placerProperty().getValue());
        view.getOperatorInstructions().setText(order.currentInstructionProperty().getValue().operatorInstructionsProperty().getValue());

        // The price field is told the instrument it is entering prices for.
        view.getPrice().setInstrument(instrument);

        // Read last from the market order, so amendOrder sends the line's existing strategy and
        // attributes unless the user changes them.
        strategyType = marketOrder.strategyTypeProperty().getValue();
        attributeValueBeans = AttributeValuesHelper.asProxies(marketOrder.attributeValuesProperty());
    }

    @Override
    public void onStop()
    {
        // Market info helper and view resources are released before the base class stop runs.
        marketInfoHelper.destroy();
        getView().destroy();

        super.onStop();
    }

    protected Modality getDialogStageModality()
    {
        // The dialog does not block other application windows while it is open.
        return Modality.NONE;
    }

    protected boolean isPseudoSingleton()
    {
        return true;
    }

    public void cancel()
    {
        dismiss();
    }

    /**
     * Sends the view's current values as an amendment of this market order line. Buttons stay
     * disabled while the request is in flight. They are restored by the result handler's finally
     * callback, or directly on invocation failure, and the dialog closes only through the success
     * callback.
     */
    public void amendOrder()
    {
        final OperatorWorkingAmendLineOrderPadView view = getView();
        final ButtonState buttonState = view.getButtonState();
        buttonState.disable();

        final Runnable finallyHandler = new Runnable()
        {
            @Override
            public void run()
            {
                buttonState.restore();
            }
        };

        final Runnable successHandler = new Runnable()
        {
            @Override
            public void run()
            {
                dismiss();
            }
        };

        Date expiryDate = view.getExpiryDate().getDateValue();
        BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
        BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
        BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);
        // The taken-by user, operator instruction and advice are left null; the operator
        // instructions shown in the view are not read back here.
        EntityId<UserProxy> takenById = null;
        // Empty placer text is sent as null rather than as an empty string.
        String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
        Order.TimeValidityType timeValidityType = view.getValidity().getValue();
        Date placedTimestamp = view.getPlacedDateTime().getDateValue();
        String opInstruction = null;
        OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
        OrderDestinationTypeProxy destination = view.getOrderDestination().getValue();
        ExchangeMarket exchangeMarket = getView().getExchangeMarket().getValue();
        String currencyCode = getView().getCurrencyCode().getValue();
        Order.ClientOrderType orderType = view.getOrderType().getValue();
        AdviceBeanProxy advice = null;
        BigDecimal displayedQuantity = FormatHelper.toBigDecimal(view.getDisplayedUnits().getText(), true);
        boolean undisclosed = view.getUndisclosed().isSelected();
        BigDecimal minimumExecutionQuantity = FormatHelper.toBigDecimal(view.getMinimumExecutionQuantity().getText(), true);
        boolean singleFillMinimumQuantity = view.getSingleFillMinimumQuantity().isSelected();
        boolean preferenceOnly = view.getPreferenceOnly().isSelected();

        WorkingAmendOrderLineParametersProxy params = EntityProxy.createProxy(WorkingAmendOrderLineParametersProxy.class);
        // The order's versioned id identifies the order, and the market order's entity id picks
        // the line being amended.
        params.setOrderId(order.getVersionedEntityId());
        params.setTakenById(takenById);
        params.setOrderPlacer(placer);
        params.setMarketOrderId(marketOrder.getEntityId());
        params.setExpiryDate(expiryDate);
        params.setExchangeMarket(exchangeMarket);
        params.setCurrencyCode(currencyCode);
        params.setOrderDestination(destination);
        // View enum values are mapped to proxy enums by constant name. When nothing is selected,
        // the parameter is simply not set.
        if (orderType != null)
        {
            ClientOrderTypeProxy orderTypeProxy = ClientOrderTypeProxy.valueOf(orderType.name());
            params.setClientOrderType(orderTypeProxy);
        }
        // Transaction type and legs are sent as null for a line amendment.
        params.setTransactionType(null);
        params.setPrice(price);
        if (timeValidityType != null)
        {
            TimeValidityTypeProxy timeValidityTypeProxy = TimeValidityTypeProxy.valueOf(timeValidityType.name());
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
        // Strategy and attributes come from presenter state, not from the view, so they reflect
        // the latest algorithm dialog save or destination change.
        params.setStrategyType(strategyType);
        params.setAttributeValues(attributeValueBeans);

        adviserTradingContextProvider.get().workingAmendOrderLineV2(params).fire(new AbstractReceiver<TradingResultProxy>(getView().asNode())
        {
            @Override
            public void onSuccess(TradingResultProxy response)
            {
                // The result helper decides whether the instruction succeeded and receives both
                // callbacks, so this receiver neither dismisses the dialog nor re-enables the
                // buttons itself.
                tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), response, successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
            }

            @Override
            public void onFailure(InvocationFailure failure)
            {
                // Base failure handling runs first. The buttons are then re-enabled here, because
                // no result handler runs on failure to call the finally callback.
                super.onFailure(failure);
                buttonState.restore();
            }
        });
    }

    /**
     * Asks the server for order pad defaults for this order's account, legs and side. The exchange
     * market, order type and destination are read from the view as they stand when doStart calls
     * this, which is before setDestinationAndOrderType fills them from the market order. A null
     * response leaves the view unchanged.
     */
    private void updateDefaultValues(Order order)
    {
        OrderPadDefaultsRequestParamProxy requestParam;

        SideTypeProxy side;
        Order.SideType orderSide = order.orderSideProperty().getValue();
        // A missing side is sent as null instead of being passed to the mapper.
        if (orderSide == null)
        {
            side = null;
        }
        else
        {
            side = ClientObjectMapperUtil.mapClientOrderSideTypeProxy(orderSide);
        }

        AccountIdProxy accountId = order.getAccountIdProxy();

        requestParam = EntityProxy.createProxy(OrderPadDefaultsRequestParamProxy.class);
        requestParam.exchangeMarketProperty().setValue(getView().getExchangeMarket().getValue());
        requestParam.accountIdProperty().setValue(accountId);
        requestParam.legsProperty().setValue(OrderLegsUtil.convertListToProxies(order.getLegs()));
        requestParam.sideProperty().setValue(side);
        requestParam.orderTypeProperty().setValue(ClientObjectMapperUtil.mapClientOrderTypeProxy(getView().getOrderType().getValue()));
        requestParam.orderDestinationTypeProperty().setValue(getView().getOrderDestination().getValue());

        orderPadContextProvider.get().getDefaults(requestParam).fire(new AbstractReceiver<OrderPadDefaultsProxy>()
        {
            @Override
            public void onSuccess(OrderPadDefaultsProxy defaults)
            {
                if (defaults != null)
                {
                    getView().updateDefaults(defaults);
                }
            }
        });
    }

    /**
     * Only checks the box that matches and unchecks nothing. A side other than BUY or SELL leaves
     * both boxes as they were, and a null side makes the switch throw a NullPointerException.
     */
    private void configureSide(Order.SideType side)
    {
        switch (side)
        {
        case BUY:
            getView().getBuyCheck().setSelected(true);
            break;
        case SELL:
            getView().getSellCheck().setSelected(true);
            break;
        }
    }

    /**
     * Starts two independent requests whose replies may arrive in either order. Cached order pad
     * data for the account goes to the compliance helper together with the order, and the order's
     * audit events fill the instruction widget.
     */
    private void configureData(final Order order)
    {
        orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>()
        {
            @Override
            public void onSuccess(OrderPadData response)
            {
                complianceHelper.configureData(response, order);
            }
        });

        clientContextProvider.get().getOrderAuditEvent(order.getId()).fire(new AbstractReceiver<List<OrderAuditEventProxy>>()
        {
            @Override
            public void onSuccess(List<OrderAuditEventProxy> auditEvents)
            {
                getView().getInstructionWidget().setEvents(auditEvents);
            }
        });
    }

    /**
     * Returns the permission captured at construction, not a fresh check.
     */
    public boolean canExecuteShortSells()
    {
        return canExecuteShortSells;
    }

    /**
     * Only the attribute values are cleared; the strategy type is kept. A destination that
     * supports algos leaves the existing values untouched.
     */
    public void onDestinationChanged(OrderDestinationTypeProxy destination)
    {
        if (! OrderDestinationTypeProxy.supportsAlgos(destination))
        {
            //destinations without algo support carry no attribute values
            attributeValueBeans = Collections.emptyList();
        }

    }

    /**
     * Opens the algorithm parameters dialog for the destination currently selected in the view,
     * seeded with the current strategy and attribute values. A save replaces both fields, which
     * amendOrder then sends; if onSave is never called they stay as they were.
     */
    public void showDestinationParameters()
    {
        final OrderDestinationTypeProxy orderDestination = getView().getOrderDestination().getSelectionModel().getSelectedItem();

        presenterFactory.getAlgorithmParametersPresenter(orderDestination, true, strategyType, attributeValueBeans, new AlgorithmParametersPresenter.OnSaveCallback()
        {
            @Override
            public void onSave(final StrategyTypeProxy strategy, List<AttributeValueBeanProxy> valueBeans)
            {
                attributeValueBeans = valueBeans;
                strategyType = strategy;
            }
        }).start(getView().asNode());
    }
}
