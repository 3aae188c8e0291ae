/*
 * Runs a non-modal "Submit Line" dialog that lets an operator submit the remaining part of a
 * working order, with an optional change of buy/sell direction. doStart stores the order, fills
 * the view from it through the order, compliance and button helpers, and starts two asynchronous
 * loads whose results fill in compliance data and the audit-event list later. submitOrder asks for
 * confirmation when the chosen transaction type differs from the order's. submitOrderConfirmed
 * then builds a WorkingOrderSubmitParametersProxy from the view fields and fires
 * workingSubmitOrderV2. While that request is in flight the buttons stay disabled, and the dialog
 * closes only on a successful result.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.opsubmitline;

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
import au.com.bravitro.trademax.client.domain.trading.WorkingOrderSubmitParametersProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;

public class TMCOperatorWorkingSubmitOrderPadPresenter
    extends AbstractAmendingOrderPadPresenter<TMCOperatorWorkingSubmitOrderPadView> {

    /**
     * Loads the OrderPadData for the order's account, which configureData passes to the compliance
     * helper.
     */
    private final OrderPadCache orderPadCache;

    private final TradingResultHelper tradingResultHelper;
    private final MessageBox messageBox;
    private final Provider<AdviserTradingContext> adviserTradingContextProvider;
    private final Provider<ClientContext> clientContextProvider;

    private final OrderHelper orderHelper;
    private final OperatorComplianceHelper complianceHelper;
    private final TMCButtonHelper tmcButtonHelper;
    /**
     * Read once from the Shiro subject in the constructor; it controls whether the short-sell
     * field is enabled and whether doStart pre-fills it.
     */
    private final boolean canExecuteShortSells;
    /**
     * Set by doStart and read by submitOrder, so submitOrder must not run before doStart.
     */
    private Order order;

    @Inject
    public TMCOperatorWorkingSubmitOrderPadPresenter(
        TMCOperatorWorkingSubmitOrderPadView view,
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

        // All three helpers are built around the same view, so whatever they configure lands in
        // this dialog's controls.
        orderHelper = new OrderHelper(view, orderPadContextProvider);
        complianceHelper = new OperatorComplianceHelper(view, orderPadContextProvider);
        tmcButtonHelper = new TMCButtonHelper(view);

        // The permission is checked only here, so a permission change after the presenter is built
        // has no effect on it.
        canExecuteShortSells = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
        getView().setShortSellEnabled(canExecuteShortSells);
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Submit Line");
        stage.setResizable(false);
    }

    @Override
    protected void viewDidShow() {
        getView().initFocus();
    }

    @Override
    protected void doStart(Order order, Node parent, Instrument instrument) {
        // The order is stored before super.start and configureData run, so it is already available
        // to the rest of the setup and to later submits.
        this.order = order;
        super.start(parent);

        // Fires asynchronous requests and returns at once; their results fill the view later,
        // independent of the synchronous field setup below.
        configureData(order);

        TMCOperatorWorkingSubmitOrderPadView view = getView();

        AccountProxy account = order.getAccountProxy();
        orderHelper.configureAccountDetails(account);

        // The read-only wrapper fixes the compliance searches to this order's account.
        complianceHelper.configureSearches(new ReadOnlyObjectWrapper<>(account));

        orderHelper.configureInstrumentDetails(order);
        tmcButtonHelper.setTransactionType(order.transactionTypeProperty().getValue());

        view.getValidity().setValue(order.timeValidityTypeProperty().getValue());

        view.getPrice().setText(FormatHelper.bigDecimalToString(order.priceProperty().getValue()));
        // Assumes the order has a current instruction; a null instruction would throw here and on
        // the operator-instructions line.
        view.setPlacer(order.currentInstructionProperty().getValue().placerProperty().getValue());
        view.getOrderType().setValue(order.orderTypeProperty().getValue());
        view.getOperatorInstructions().setText(order.currentInstructionProperty().getValue().operatorInstructionsProperty().getValue());

        // Pre-fills the remaining units still available for submission rather than the order's
        // full quantity.
        view.getUnits().setText(FormatHelper.bigDecimalToString(order.getUnitsRemainingForSubmit()));
        // Without the permission the field is set to null text, which submitOrderConfirmed then
        // parses as the short-sell quantity.
        view.getShortSellQuantity().setText(canExecuteShortSells ? FormatHelper.bigDecimalToString(order.getShortSellQuantityRemainingForSubmit()) : null);

        // The legs are given the order's transaction type and price alongside the leg list.
        view.setOrderLegs(order.legsProperty(),
            order.transactionTypeProperty().getValue(),
            order.priceProperty().getValue());

        view.setInstrument(instrument);
    }

    @Override
    public void onStop() {
        // The view is torn down before the superclass stop logic runs.
        getView().destroy();
        super.onStop();
    }

    /**
     * NONE lets the operator keep using other windows while this dialog is open.
     */
    protected Modality getDialogStageModality() {
        return Modality.NONE;
    }

    protected boolean isPseudoSingleton() {
        return true;
    }

    public void cancel() {
        dismiss();
    }

    /**
     * Compares enum constants by identity after mapping the order's Order.TransactionType to the
     * proxy enum by name. For example, if the order is a BUY and the operator presses the SELL
     * button, the two differ and a confirmation box appears. A matching type submits at once.
     */
    public void submitOrder(final TransactionTypeProxy submittedTransactionType) {
        Order.TransactionType tt = order.transactionTypeProperty().getValue();
        // Enum.valueOf throws IllegalArgumentException if the proxy enum has no constant with the
        // same name.
        final TransactionTypeProxy orderTransactionType = tt == null ? null : TransactionTypeProxy.valueOf(tt.name());

        if (orderTransactionType != submittedTransactionType) {
            final String message = String.format("Are you sure you want to swap the order from a %s to a %s ?", EnumUtil.getNameAsCamelCase(orderTransactionType), EnumUtil.getNameAsCamelCase(submittedTransactionType));

            MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Ok")
                .defaultButton()
                .eventHandler(new EventHandler<ActionEvent>() {
                @Override
                    public void handle(ActionEvent actionEvent) {
                    submitOrderConfirmed(submittedTransactionType);
                    }
                })
                .build();
            // The empty handler means Cancel only closes the message box; nothing is submitted and
            // the buttons are left enabled.
            MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel")
                .eventHandler(new EventHandler<ActionEvent>() {
                @Override
                    public void handle(ActionEvent actionEvent) {
                    }
                })
                .build();

            messageBox.showMessage(getView().asNode(), "Transaction Type Override", message, true, okButton, cancelButton);
        } else {
            submitOrderConfirmed(submittedTransactionType);
        }
    }

    private void submitOrderConfirmed(TransactionTypeProxy transactionType) {
        final TMCOperatorWorkingSubmitOrderPadView view = TMCOperatorWorkingSubmitOrderPadPresenter.this.getView();
        final ButtonState buttonState = view.getButtonState();

        // Disabling happens before any request is made, so every exit path must restore the
        // buttons: the finally handler covers server results and onFailure covers invocation
        // failures.
        buttonState.disable();

        Runnable finallyHandler = new Runnable() {
            @Override
            public void run() {
                buttonState.restore();
            }
        };

        // Closing the dialog is left to the result helper, which decides from the response whether
        // this handler runs.
        Runnable successHandler = new Runnable() {
            @Override
            public void run() {
                TMCOperatorWorkingSubmitOrderPadPresenter.this.dismiss();
            }
        };


        // Expiry date, taken-by, operator instruction, advice, displayed and minimum quantities
        // and strategy type are not collected by this dialog and are sent as null. The flags are
        // sent as false and the attributes as an empty list.
        final Date expiryDate = null;
        final BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
        final BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
        final BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);
        final EntityId<UserProxy> takenById = null;
        // Blank placer text is sent as null rather than as an empty string.
        final String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
        final Order.TimeValidityType timeValidityType = view.getValidity().getValue();
        // The placed time comes from the view's date-time control, not from the order.
        final Date placedTimestamp = view.getPlacedDateTime().getDateValue();

        final String opInstruction = null;
        final OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
        final Order.ClientOrderType orderType = view.getOrderType().getValue();
        final AdviceBeanProxy advice = null;
        final List<OrderLegProxy> legs = view.getOrderLegs();
        final BigDecimal displayedQuantity = null;
        boolean undisclosed = false;
        final BigDecimal minimumExecutionQuantity = null;
        boolean preferenceOnly = false;
        final StrategyTypeProxy strategyType = null;
        final List<AttributeValueBeanProxy> attributes = Collections.<AttributeValueBeanProxy>emptyList();

        final WorkingOrderSubmitParametersProxy params = EntityProxy.createProxy(WorkingOrderSubmitParametersProxy.class);
        params.setOrderId(order.getVersionedEntityId());
        params.setTakenById(takenById);
        params.setOrderPlacer(placer);
        params.setExpiryDate(expiryDate);

        // Working orders are always sent to ASX in AUD via SOR.
        params.setExchangeMarket(ExchangeMarket.ASX);
        params.setCurrencyCode("AUD");
        params.setOrderDestination(OrderDestinationTypeProxy.SOR);

        // A null order type leaves the client order type unset on the parameters; otherwise it
        // maps to the proxy enum by constant name.
        if (orderType != null) {
            ClientOrderTypeProxy orderTypeProxy = ClientOrderTypeProxy.valueOf(orderType.name());
            params.setClientOrderType(orderTypeProxy);
        }

        // Uses the submitted transaction type, not the order's, so a swap the operator confirmed
        // is the one sent.
        params.setTransactionType(transactionType);
        params.setPrice(price);

        // As with the order type, a null validity is left unset and a non-null one maps by name.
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
        params.setSingleFillMinimumQuantity(false);
        params.setStrategyType(strategyType);
        params.setAttributeValues(attributes);

        // The receiver is tied to the view node, and the whole parameter object goes in one
        // workingSubmitOrderV2 call.
        adviserTradingContextProvider.get().workingSubmitOrderV2(params).fire(new AbstractReceiver<TradingResultProxy>(TMCOperatorWorkingSubmitOrderPadPresenter.this.getView().asNode()) {
            @Override
            public void onSuccess(TradingResultProxy response) {
                // Runs in ADVISER mode; the helper gets both handlers so it can close the dialog
                // on success and restore the buttons afterwards.
                tradingResultHelper.handleInstructionExecuteResult(TMCOperatorWorkingSubmitOrderPadPresenter.this.getView().asNode(), response, successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
            }

            @Override
            public void onFailure(InvocationFailure failure) {
                // The base failure handling runs first and the buttons are then re-enabled, so the
                // operator can retry from the same dialog.
                super.onFailure(failure);
                buttonState.restore();
            }
        });
    }

    /**
     * Starts two independent requests with no ordering between them: account order-pad data for
     * compliance, and the order's audit events for the instruction widget.
     */
    private void configureData(final Order order) {
        orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>() {
            @Override
            public void onSuccess(OrderPadData response) {
                // Uses the order passed in and captured by the anonymous receiver, not the field.
                complianceHelper.configureData(response, order);
            }
        });

        clientContextProvider.get().getOrderAuditEvent(order.getId()).fire(new AbstractReceiver<List<OrderAuditEventProxy>>() {
            @Override
            public void onSuccess(List<OrderAuditEventProxy> auditEvents) {
                // Replaces the instruction widget's events with the audit trail fetched for this
                // order id.
                TMCOperatorWorkingSubmitOrderPadPresenter.this.getView().getInstructionWidget().setEvents(auditEvents);
            }
        });
    }

    /**
     * Exposes the permission result computed once in the constructor.
     */
    public boolean canExecuteShortSells() {
        return canExecuteShortSells;
    }
}
