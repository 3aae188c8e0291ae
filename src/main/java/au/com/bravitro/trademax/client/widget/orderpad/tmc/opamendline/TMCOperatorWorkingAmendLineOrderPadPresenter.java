/*
 * Drives an operator dialog that amends one working market-order line of a client order. The
 * three-argument start records the market order and hands off to the inherited start; doStart then
 * fills the view from the order and that market order and fires two asynchronous loads, for
 * order-pad compliance data and for audit events. When the operator submits, amendOrder asks for
 * confirmation if the transaction type changes. amendOrderConfirmed then builds a
 * WorkingAmendOrderLineParametersProxy from the view and sends it through the adviser trading
 * context. The view's buttons stay disabled until a result or failure comes back.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.opamendline;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderAuditEventProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.trading.WorkingAmendOrderLineParametersProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderInstruction;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.orderpad.AbstractAmendingOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OperatorComplianceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.button.TMCButtonHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;

public class TMCOperatorWorkingAmendLineOrderPadPresenter extends AbstractAmendingOrderPadPresenter<TMCOperatorWorkingAmendLineOrderPadView> {

    private final OrderPadCache orderPadCache;
    private final Provider<AdviserTradingContext> adviserTradingContextProvider;
    private final Provider<ClientContext> clientContextProvider;
    private final TradingResultHelper tradingResultHelper;
    private final MessageBox messageBox;
    private final OrderHelper orderHelper;
    private final OperatorComplianceHelper complianceHelper;
    private final TMCButtonHelper tmcButtonHelper;
    /**
     * Read once in the constructor from the current Shiro subject and never re-checked, so a
     * permission change takes effect only in a new presenter.
     */
    private final boolean canExecuteShortSells;
    /**
     * Set in doStart and later read by amendOrderConfirmed for the order's versioned id, so an
     * amend before doStart has run would fail on null.
     */
    private Order order;
    /**
     * Must be set before doStart runs, because doStart and amendOrder dereference it without a
     * null check.
     */
    private MarketOrder marketOrder;

    @Inject
    public TMCOperatorWorkingAmendLineOrderPadPresenter(TMCOperatorWorkingAmendLineOrderPadView view,
                                                        SceneFactory sceneFactory,
                                                        OrderPadCache orderPadCache,
                                                        Provider<OrderPadContext> orderPadContextProvider,
                                                        Provider<AdviserTradingContext> adviserTradingContextProvider,
                                                        Provider<ClientContext> clientContextProvider,
                                                        TradingResultHelper tradingResultHelper,
                                                        InstrumentSubscriptionManager instrumentSubscriptionManager,
                                                        MessageBox messageBox) {
        super(view, sceneFactory, instrumentSubscriptionManager);
        this.orderPadCache = orderPadCache;
        this.adviserTradingContextProvider = adviserTradingContextProvider;
        this.clientContextProvider = clientContextProvider;
        this.tradingResultHelper = tradingResultHelper;
        this.messageBox = messageBox;
        // The helpers are built around the same view instance, so the account, compliance and
        // button logic they hold all act on this dialog's controls.
        this.orderHelper = new OrderHelper(view, orderPadContextProvider);
        this.complianceHelper = new OperatorComplianceHelper(view, orderPadContextProvider);
        this.tmcButtonHelper = new TMCButtonHelper(view);

        // Short-sell controls are enabled or disabled once, here, to match the permission.
        canExecuteShortSells = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
        getView().setShortSellEnabled(canExecuteShortSells);
    }


    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Amend Line");
        stage.setResizable(false);
    }

    @Override
    protected void viewDidShow() {
        getView().initFocus();
    }

    /**
     * The market order is stored before delegating, because doStart reads it to fill the form.
     */
    public void start(Order order, MarketOrder marketOrder, Node parent) {
        this.marketOrder = marketOrder;
        super.start(order, parent);
    }

    @Override
    protected void doStart(Order order, Node parent, Instrument instrument) {
        this.order = order;
        // A different overload from the three-argument start above; it takes only the parent node.
        super.start(parent);

        configureData(order);

        TMCOperatorWorkingAmendLineOrderPadView view = this.getView();

        AccountProxy account = order.getAccountProxy();
        orderHelper.configureAccountDetails(account);
        complianceHelper.configureSearches(new ReadOnlyObjectWrapper<>(account));
        orderHelper.configureInstrumentDetails(order);

        // The market order's current transaction type is given to the button helper, which is
        // expected to reflect it in the buy/sell buttons the operator presses to submit.
        tmcButtonHelper.setTransactionType(marketOrder.transactionTypeProperty().getValue());
        // Units, short-sell quantity and price are shown as text through FormatHelper, and
        // amendOrderConfirmed parses them back the same way.
        view.getUnits().setText(FormatHelper.bigDecimalToString(marketOrder.unitsProperty().getValue()));
        view.getShortSellQuantity().setText(FormatHelper.bigDecimalToString(marketOrder.shortSellQuantityProperty().getValue()));
        view.getValidity().setValue(marketOrder.timeValidityTypeProperty().getValue());
        view.getPrice().setText(FormatHelper.bigDecimalToString(marketOrder.priceProperty().getValue()));
        // Placer and operator instructions come from the order's current instruction, which is
        // assumed to be non-null here.
        view.setPlacer(order.currentInstructionProperty().getValue().placerProperty().getValue());
        view.getOperatorInstructions().setText(order.currentInstructionProperty().getValue().operatorInstructionsProperty().getValue());
        view.getOrderType().setValue(marketOrder.orderTypeProperty().getValue());
        // The legs are shown with the market order's transaction type and price.
        view.setOrderLegs(marketOrder.legsProperty(), marketOrder.transactionTypeProperty().getValue(), marketOrder.priceProperty().getValue());
        view.setInstrument(instrument);
    }

    @Override
    public void onStop() {
        getView().destroy();
        super.onStop();
    }

    /**
     * Non-modal, so other windows stay usable while the dialog is open.
     */
    protected Modality getDialogStageModality() {
        return Modality.NONE;
    }

    protected boolean isPseudoSingleton() {
        return true;
    }

    public void cancel() {
        // Closes the dialog without sending anything.
        this.dismiss();
    }

    /**
     * Entry point from the view's submit buttons, with the type the operator chose. It compares
     * that type with the market order's current type and either confirms first or amends at once.
     */
    public void amendOrder(final TransactionTypeProxy amendedTransactionType) {
        Order.TransactionType transactionType = marketOrder.transactionTypeProperty().getValue();
        // The order enum is mapped to the proxy enum by constant name, so both enums must share
        // names or valueOf throws. A null type stays null and therefore always differs from a
        // non-null choice.
        final TransactionTypeProxy marketOrderTransactionType = transactionType == null ? null : TransactionTypeProxy.valueOf(transactionType.name());
        // Swapping the transaction type needs confirmation from the operator
        if (marketOrderTransactionType != amendedTransactionType) {
            String message = String.format("Are you sure you want to swap the order from a %s to a %s ?",
                    EnumUtil.getNameAsCamelCase(marketOrderTransactionType),
                    EnumUtil.getNameAsCamelCase(amendedTransactionType));
            MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Ok").defaultButton()
                    .eventHandler(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent actionEvent) {
                            amendOrderConfirmed(amendedTransactionType);
                        }
                    })
                    .build();
            // The cancel handler is empty, so declining sends no amend and leaves the form as it
            // was.
            MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel")
                    .eventHandler(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent actionEvent) {
                        }
                    })
                    .build();
            messageBox.showMessage(getView().asNode(), "Transaction Type Override", message, true, okButton, cancelButton);
        }
        else {
            amendOrderConfirmed(amendedTransactionType);
        }
    }

    /**
     * Sends the amend. The button state is disabled first so that a second submit cannot be fired
     * while the request is outstanding. It is restored either by finallyHandler, which the result
     * helper runs, or directly on invocation failure.
     */
    private void amendOrderConfirmed(TransactionTypeProxy transactionType) {
        TMCOperatorWorkingAmendLineOrderPadView view = getView();
        final ButtonState buttonState = view.getButtonState();
        buttonState.disable();

        Runnable finallyHandler = new Runnable() {
            @Override
            public void run() {
                buttonState.restore();
            }
        };

        // A successful trading result closes the dialog.
        Runnable successHandler = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };

        // The values below fixed to null or false are sent as such in every amend; they are not
        // copied from the existing order.
        Date expiryDate = null;
        // Price is parsed with a false flag, while units and short-sell quantity are parsed with
        // true.
        BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
        BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
        BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);
        EntityId<UserProxy> takenById = null;
        // An empty placer field is sent as null rather than as an empty string.
        String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
        Order.TimeValidityType timeValidityType = view.getValidity().getValue();
        Date placedTimestamp = view.getPlacedDateTime().getDateValue();
        String opInstruction = null;
        OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
        Order.ClientOrderType orderType = view.getOrderType().getValue();
        AdviceBeanProxy advice = null;
        List<OrderLegProxy> legs = view.getOrderLegs();
        BigDecimal displayedQuantity = null;
        boolean undisclosed = false;
        BigDecimal minimumExecutionQuantity = null;
        boolean preferenceOnly = false;
        boolean singleFillMinimumQuantity = false;
        StrategyTypeProxy strategyType = null;
        List<AttributeValueBeanProxy> attributes = null;

        WorkingAmendOrderLineParametersProxy params = EntityProxy.createProxy(WorkingAmendOrderLineParametersProxy.class);
        params.setOrderId(order.getVersionedEntityId());
        params.setTakenById(takenById);
        params.setOrderPlacer(placer);
        params.setMarketOrderId(marketOrder.getEntityId());
        params.setExpiryDate(expiryDate);
        // Exchange, currency and destination are the same constants on every amend, whatever the
        // original order used.
        params.setExchangeMarket(ExchangeMarket.ASX);
        params.setCurrencyCode("AUD");
        params.setOrderDestination(OrderDestinationTypeProxy.SOR);
        // A null order type leaves the client order type unset. A non-null one is mapped by name,
        // so it throws if the proxy enum lacks that constant.
        if (orderType != null) {
            ClientOrderTypeProxy orderTypeProxy = ClientOrderTypeProxy.valueOf(orderType.name());
            params.setClientOrderType(orderTypeProxy);
        }
        params.setTransactionType(transactionType);
        params.setPrice(price);
        // The time validity follows the same rule as the order type: left unset when null, mapped
        // by constant name otherwise.
        if (timeValidityType != null) {
            TimeValidityTypeProxy timeValidityTypeProxy = TimeValidityTypeProxy.valueOf(timeValidityType.name());
            params.setTimeValidity(timeValidityTypeProxy);
        }
        params.setUnits(units);
        params.setShortSellQuantity(shortSellQuantity);
        params.setLegs(legs);
        params.setOrderInstructionAdvice(advice);
        params.setPlacedTimestamp(placedTimestamp);
        params.setOpInstruction(opInstruction);
        params.setOrderMethod(orderMethod);
        params.setDisplayedQuantity(displayedQuantity);
        params.setUndisclosed(undisclosed);
        params.setMinimumExecutionQuantity(minimumExecutionQuantity);
        params.setPreferenceOnly(preferenceOnly);
        params.setSingleFillMinimumQuantity(singleFillMinimumQuantity);
        params.setStrategyType(strategyType);
        params.setAttributeValues(attributes);
        // The receiver is tied to the view node. On success the result is interpreted in ADVISER
        // mode, which decides whether successHandler or only finallyHandler runs.
        adviserTradingContextProvider.get().workingAmendOrderLineV2(params).fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {
            @Override
            public void onSuccess(TradingResultProxy response) {
                tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), response, successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
            }

            @Override
            public void onFailure(InvocationFailure failure) {
                // The inherited failure handling runs first, and then the buttons are re-enabled
                // so the operator can retry.
                super.onFailure(failure);
                buttonState.restore();
            }
        });
    }

    /**
     * Starts two independent requests with no ordering between them, each updating its own part of
     * the view when it returns.
     */
    private void configureData(Order order) {
        // Order-pad data is looked up by account id through the cache, and the compliance helper
        // combines it with the order.
        orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>() {
            @Override
            public void onSuccess(OrderPadData response) {
                complianceHelper.configureData(response, order);
            }
        });
        // The order's audit events fill the instruction widget's history.
        clientContextProvider.get().getOrderAuditEvent(order.getId()).fire(new AbstractReceiver<List<OrderAuditEventProxy>>() {
            @Override
            public void onSuccess(List<OrderAuditEventProxy> auditEvents) {
                getView().getInstructionWidget().setEvents(auditEvents);
            }
        });
    }

    /**
     * Exposes the permission result captured at construction.
     */
    public boolean canExecuteShortSells() {
        return canExecuteShortSells;
    }
}
