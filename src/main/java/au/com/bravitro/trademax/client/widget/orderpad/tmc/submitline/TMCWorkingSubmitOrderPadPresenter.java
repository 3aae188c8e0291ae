/*
 * Runs a modeless dialog titled Submit Line that sends a working order to the adviser trading
 * service. doStart stores the order and starts an asynchronous load of cached account data into
 * the advice and compliance helpers. It then fills the view from the order and records a start
 * time by passing a closure to TimeProviderAspect's serverTimeOffsetDate. submitOrder compares the
 * chosen transaction type with the order's own and asks for confirmation before a swap.
 * submitOrderConfirmed then reads the view back into a WorkingOrderSubmitParametersProxy and fires
 * it. The view's buttons are disabled before firing and are restored on failure; on a response,
 * the result helper receives restore and dismiss handlers.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.submitline;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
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
import au.com.bravitro.trademax.client.orders.OrderInstruction;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.orderpad.AbstractAmendingOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.ComplianceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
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
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * At most one instance is shown at a time, since isPseudoSingleton returns true.
 */
public class TMCWorkingSubmitOrderPadPresenter extends AbstractAmendingOrderPadPresenter<TMCWorkingSubmitOrderPadView> {

    private final OrderPadCache orderPadCache;

    private final Provider<AdviserTradingContext> adviserTradingContextProvider;
    private final TradingResultHelper tradingResultHelper;


    private final MessageBox messageBox;
    private final OrderHelper orderHelper;
    private final AdviceHelper adviceHelper;
    private final ComplianceHelper complianceHelper;
    private final TMCButtonHelper tmcButtonHelper;

    /**
     * Read once from the current Shiro subject at construction. It enables the short-sell field
     * and decides in doStart whether that field is pre-filled.
     */
    private final boolean canExecuteShortSells;


    /**
     * Set by doStart, and dereferenced by submitOrder and submitOrderConfirmed, so both rely on
     * doStart having run first.
     */
    private Order order;
    /**
     * Server-offset time captured at the end of doStart and handed to
     * adviceHelper.createOrderAdvice when the order is submitted.
     */
    private Date startTime;

    // Static join point for the Date construction advised by TimeProviderAspect
    private static JoinPoint.StaticPart dateConstructionStaticPart;

    static {
        // Runs at class initialisation, so dateConstructionStaticPart exists before any doStart
        // builds a join point from it.
        initStaticParts();
    }

    /**
     * The superclass receives only the view, scene factory and subscription manager; the other
     * collaborators are kept for the submit and data-loading paths.
     */
    @Inject
    public TMCWorkingSubmitOrderPadPresenter(TMCWorkingSubmitOrderPadView view, SceneFactory sceneFactory,
                                        OrderPadCache orderPadCache, Provider<OrderPadContext> orderPadContextProvider,
                                        Provider<AdviserTradingContext> adviserTradingContextProvider,
                                        TradingResultHelper tradingResultHelper,
                                        InstrumentSubscriptionManager instrumentSubscriptionManager,
                                        MessageBox messageBox) {
        super(view, sceneFactory, instrumentSubscriptionManager);
        this.orderPadCache = orderPadCache;

        this.adviserTradingContextProvider = adviserTradingContextProvider;
        this.tradingResultHelper = tradingResultHelper;

        this.messageBox = messageBox;
        // These helpers are built here rather than injected, so each presenter gets its own set
        // bound to its own view.
        this.orderHelper = new OrderHelper(view, orderPadContextProvider);
        this.adviceHelper = new AdviceHelper(view.getAdviceWidget(), false);
        this.complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
        this.tmcButtonHelper = new TMCButtonHelper(view);

        this.canExecuteShortSells = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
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

    /**
     * Order of steps matters: the order field is set first, and the base dialog is started before
     * any view field is filled. configureData only starts a load, so advice and compliance data
     * may arrive after this method returns.
     */
    @Override
    protected void doStart(Order order, Node parent, Instrument instrument) {

        this.order = order;

        super.start(parent);
        configureData(order);

        TMCWorkingSubmitOrderPadView view = getView();

        AccountProxy account = order.getAccountProxy();
        orderHelper.configureAccountDetails(account);
        // The compliance searches get a read-only property whose value stays fixed at the order's
        // account.
        complianceHelper.configureSearches(new ReadOnlyObjectWrapper<AccountProxy>(account));
        orderHelper.configureInstrumentDetails(order);
        tmcButtonHelper.setTransactionType(order.transactionTypeProperty().getValue());

        // Validity, price, placer and order type are starting values the user may edit;
        // submitOrderConfirmed reads them back from the view, not from the order.
        view.getValidity().setValue(order.timeValidityTypeProperty().getValue());
        view.getPrice().setText(FormatHelper.bigDecimalToString(order.priceProperty().getValue()));
        // Requires the order to have a current instruction, because its placer is read without a
        // null check.
        view.setPlacer(order.currentInstructionProperty().getValue().placerProperty().getValue());

        view.getOrderType().setValue(order.orderTypeProperty().getValue());

        view.setOrderLegs(
         order.legsProperty(),
         order.transactionTypeProperty().getValue(),
         order.priceProperty().getValue());

        // Units default to what remains to be submitted on the order.
        view.getUnits().setText(FormatHelper.bigDecimalToString(order.getUnitsRemainingForSubmit()));
        // Without the short-sell permission the field is set to null instead of the remaining
        // short-sell quantity.
        view.getShortSellQuantity().setText(canExecuteShortSells ? FormatHelper.bigDecimalToString(order.getShortSellQuantityRemainingForSubmit()) : null);
        view.setInstrument(instrument);

        // The new Date() is routed through TimeProviderAspect so it is offset to server time
        JoinPoint point = Factory.makeJP(dateConstructionStaticPart, this, null);
        // The slot order must match CreateDateClosure.run, where index 0 is cast to the presenter
        // and index 1 to the join point.
        Object[] closureState = new Object[]{this, point};
        // When the aspect proceeds, the closure calls createDate with this presenter and join
        // point; whatever the aspect returns is cast to Date and kept as startTime.
        startTime = (Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
                new CreateDateClosure(closureState).linkClosureAndJoinPoint(4096));
    }

    @Override
    public void onStop() {
        getView().destroy();
        super.onStop();
    }

    @Override
    protected Modality getDialogStageModality() {
        // Modeless, so other windows stay usable while the pad is open.
        return Modality.NONE;
    }

    @Override
    protected boolean isPseudoSingleton() {
        return true;
    }//allow only a single submitLine at a time.

    public void cancel() {
        dismiss();
    }

    /**
     * Types are compared by enum name: the order's Order transaction type is mapped to
     * TransactionTypeProxy, or to null when it has none. For example, when the order holds one
     * type and the user presses the button for another, a confirmation box appears and only Ok
     * goes on to submit.
     */
    public void submitOrder(final TransactionTypeProxy submittedTransactionType) {

        final TransactionTypeProxy orderTransactionType = order.transactionTypeProperty().getValue() == null ? null : TransactionTypeProxy.valueOf(order.transactionTypeProperty().getValue().name());

        if (orderTransactionType != submittedTransactionType) {
            String message = String.format("Are you sure you want to swap the order from a %s to a %s ?", EnumUtil.getNameAsCamelCase(orderTransactionType), EnumUtil.getNameAsCamelCase(submittedTransactionType));

            MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Ok").defaultButton().eventHandler(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    submitOrderConfirmed(submittedTransactionType);
                }
            }).build();
            // The Cancel handler is empty, so choosing it submits nothing and leaves the pad as it
            // was.
            final MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel").eventHandler(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                }
            }).build();
            messageBox.showMessage(getView().asNode(), "Transaction Type Override", message, true, new MessageBox.ButtonDescriptor[]{okButton, cancelButton});
        } else {
            submitOrderConfirmed(submittedTransactionType);
        }
    }

    /**
     * Invalid advice stops the submit before the buttons are disabled, so nothing is sent and the
     * buttons stay usable.
     */
    private void submitOrderConfirmed(TransactionTypeProxy transactionType) {
        if (!adviceHelper.isValid()) {
            return;
        }

        TMCWorkingSubmitOrderPadView view = getView();

        final ButtonState buttonState = view.getButtonState();

        // Disabled before the asynchronous call so a second submit can't start while one is
        // pending. The buttons come back only through finallyHandler or the failure branch.
        buttonState.disable();

        // Given only to the result helper on the response path; the failure branch restores the
        // buttons itself.
        Runnable finallyHandler = new Runnable() {
            @Override public void run() {
                buttonState.restore();
            }
        };

        // Handed to the result helper, which decides whether to run it; running it closes the pad.
        Runnable successHandler = new Runnable() {
            @Override public void run() {
                dismiss();
            }
        };

        BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
        BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
        BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);


        UserProxy takenBy = view.getTakenBy();
        // A missing taken-by user sends a null id rather than failing.
        EntityId takenById = takenBy != null ? takenBy.entityId() : null;
        // Blank placer and operator instruction text are sent as null.
        String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
        Order.TimeValidityType timeValidityType = view.getValidity().getValue();
        Date placedTimestamp = view.getPlacedDateTime().getDateValue();


        String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
        OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();



        Order.ClientOrderType orderType = view.getOrderType().getValue();
        // The advice is stamped from the server-offset startTime captured in doStart, not from the
        // time of submission.
        AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
        // Legs come back as a raw List from the view, which doStart seeded with the order's legs,
        // transaction type and price.
        List legs = view.getOrderLegs();




        // These are all the values that we are not using at the moment in the working order
        BigDecimal displayedQuantity = null;
        boolean undisclosed = false;
        BigDecimal minimumExecutionQuantity = null;
        boolean preferenceOnly = false;
        boolean singleFillMinimumQuantity = false;
        StrategyTypeProxy strategyType = null;
        List attributes = Collections.emptyList();
        Date expiryDate = null;




        // A fresh proxy is filled field by field. Exchange market, currency and destination are
        // fixed to ASX, AUD and SOR whatever the order holds.
        WorkingOrderSubmitParametersProxy params =
            EntityProxy.createProxy(WorkingOrderSubmitParametersProxy.class);

        params.setOrderId(order.getVersionedEntityId());

        params.setTakenById(takenById);
        params.setOrderPlacer(placer);
        params.setExpiryDate(expiryDate);

        params.setExchangeMarket(ExchangeMarket.ASX);
        params.setCurrencyCode("AUD");
        params.setOrderDestination(OrderDestinationTypeProxy.SOR);
        // Client order type and time validity are mapped by enum name and left unset when the view
        // has no selection. A name with no matching proxy constant would make valueOf throw
        // IllegalArgumentException.
        if (orderType != null) {
            params.setClientOrderType(ClientOrderTypeProxy.valueOf(orderType.name()));
        }
        params.setTransactionType(transactionType);
        params.setPrice(price);
        if (timeValidityType != null) {
            params.setTimeValidity(TimeValidityTypeProxy.valueOf(timeValidityType.name()));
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

        // Fired asynchronously. On a response, the result helper gets the dismiss and restore
        // handlers in ADVISER mode; on failure, the base receiver reports it and the buttons are
        // re-enabled.
        adviserTradingContextProvider.get()
                .workingSubmitOrderV2(params)
         .fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {
             @Override public void onSuccess(TradingResultProxy response) {
                tradingResultHelper.handleInstructionExecuteResult(TMCWorkingSubmitOrderPadPresenter.this.getView().asNode(), response, successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
            }

            @Override public void onFailure(InvocationFailure failure) {
                // The base receiver's failure handling runs first, then the buttons are restored
                // here, since finallyHandler is only passed on the response path.
                super.onFailure(failure);
                buttonState.restore();
            }
        });
    }

    /**
     * Loads account-level pad data through the cache keyed by the order's account id. The helpers
     * receive data only when the callback succeeds, and no failure override exists, so failures go
     * to AbstractReceiver's own handling.
     */
    private void configureData(final Order order) {
        orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>() {
            @Override public void onSuccess(OrderPadData response) {
                adviceHelper.configureData(response);
                complianceHelper.configureData(response, order);
            }
        });
    }



    public boolean canExecuteShortSells() {
        return canExecuteShortSells;
    }

    /**
     * Called by CreateDateClosure when the aspect proceeds; it returns the local clock's current
     * time as the value the aspect works from.
     */
    static final Date createDate(TMCWorkingSubmitOrderPadPresenter presenter, JoinPoint point) {
        return new Date();
    }

    /**
     * Builds the static part for a java.util.Date constructor call, which doStart pairs with this
     * presenter to create each runtime join point.
     */
    private static void initStaticParts() {
        Factory factory = new Factory("TMCWorkingSubmitOrderPadPresenter.java", TMCWorkingSubmitOrderPadPresenter.class);
        dateConstructionStaticPart = factory.makeSJP("constructor-call",
                factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 133);
    }

}
