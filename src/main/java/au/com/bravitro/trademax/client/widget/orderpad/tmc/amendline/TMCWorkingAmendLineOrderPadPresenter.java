/*
 * Drives the non-modal Amend Line order pad for one line of a working order. doStart fills the
 * view from the Order and its MarketOrder, loads the account's order-pad data into the advice and
 * compliance helpers in the background, and records a start time through TimeProviderAspect.
 * amendOrder compares the chosen transaction type with the line's current one and asks for
 * confirmation when they differ. amendOrderConfirmed then reads the form into a
 * WorkingAmendOrderLineParametersProxy and fires workingAmendOrderLineV2. The start path must run
 * before amendOrder, because order, marketOrder and startTime are only set there.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.amendline;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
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

public class TMCWorkingAmendLineOrderPadPresenter extends
	AbstractAmendingOrderPadPresenter<TMCWorkingAmendLineOrderPadView> {
    
    private final OrderPadCache orderPadCache;
    private final Provider<AdviserTradingContext> adviserTradingContextProvider;
    private final TradingResultHelper tradingResultHelper;
    private final MessageBox messageBox;
    private final OrderHelper orderHelper;
    private final AdviceHelper adviceHelper;
    private final ComplianceHelper complianceHelper;
    private final TMCButtonHelper tmcButtonHelper;
    /**
     * Read once, in the constructor, and also pushed to the view there, so a later change to the
     * subject's permissions has no effect on an open pad.
     */
    private final boolean canExecuteShortSells;
    
    /**
     * Both are null until start and doStart run; amendOrderConfirmed dereferences both to build
     * the request ids.
     */
    private Order order;
    private MarketOrder marketOrder;
    
    /**
     * Captured in doStart and handed to createOrderAdvice when the amendment is sent, so the
     * advice carries the time the pad was opened rather than the send time.
     */
    private Date startTime;
    
    /**
     * Built once per class by preClinit and shared by every instance; it describes a constructor
     * call of java.util.Date and is needed each time doStart captures startTime.
     */
    private static JoinPoint.StaticPart serverDateJoinPoint;
    
    static {
	// Runs at class initialization, so serverDateJoinPoint is set before any instance can reach
	// doStart.
	preClinit();
    }
    
    // ------------------------------------------------
    
    @Inject
    public TMCWorkingAmendLineOrderPadPresenter(TMCWorkingAmendLineOrderPadView view
	    ,SceneFactory sceneFactory 
	    ,OrderPadCache orderPadCache
	    ,Provider<OrderPadContext> orderPadContextProvider
	    ,Provider<AdviserTradingContext> adviserTradingContextProvider
	    ,TradingResultHelper tradingResultHelper
	    ,InstrumentSubscriptionManager instrumentSubscriptionManager
	    ,MessageBox messageBox) {
	
	super(view, sceneFactory, instrumentSubscriptionManager);
	
	this.orderPadCache = orderPadCache;
	this.adviserTradingContextProvider = adviserTradingContextProvider;
	this.tradingResultHelper = tradingResultHelper;
	this.messageBox = messageBox;
	
	// Each helper is created per presenter over this view's widgets, so helper state is never
	// shared between pads.
	orderHelper = new OrderHelper(view, orderPadContextProvider);
	adviceHelper = new AdviceHelper(view.getAdviceWidget(), false);
	complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
	tmcButtonHelper = new TMCButtonHelper(view);
	
	// Uses the Shiro subject current at construction time.
	canExecuteShortSells = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
	getView().setShortSellEnabled(canExecuteShortSells);
    }

    @Override
    protected void configureDialogStage(Stage stage) {
	stage.setTitle("Amend Line");
	stage.setResizable(false);
    }

    protected Modality getDialogStageModality() {
	// NONE leaves the application's other windows usable while this pad is open.
	return Modality.NONE;
    }
    
    protected boolean isPseudoSingleton() {
	return true;
    }

    @Override
    protected void viewDidShow() {
        getView().initFocus();
    }
    
    /**
     * marketOrder must be non-null, because doStart reads many of its properties and would throw
     * NullPointerException otherwise.
     */
    public void start(Order order, MarketOrder marketOrder, Node owner) {
	// grab market order so that we can remember the entity id of the one we are amending
	this.marketOrder = marketOrder;
	super.start(order, owner);
    }
    
    @Override
    protected void doStart(Order order, Node owner, Instrument instrument) {
	// Kept for amendOrderConfirmed, which sends this order's versioned entity id.
	this.order = order;
	super.start(owner);

	// The load is asynchronous: the fields below are filled straight away, while advice and
	// compliance data arrive later in the receiver's onSuccess.
	configureData(order);

	TMCWorkingAmendLineOrderPadView view = getView();

	AccountProxy account = order.getAccountProxy();
	orderHelper.configureAccountDetails(account);
	complianceHelper.configureSearches(new ReadOnlyObjectWrapper<AccountProxy>(account));
	orderHelper.configureInstrumentDetails(order);
	// The form starts from the line's current transaction type, the same property amendOrder later
	// compares against to decide whether to ask for confirmation.
	tmcButtonHelper.setTransactionType(marketOrder.transactionTypeProperty().getValue());
	view.getUnits().setText(FormatHelper.bigDecimalToString(marketOrder.unitsProperty().getValue()));
	view.getShortSellQuantity().setText(FormatHelper.bigDecimalToString(marketOrder.shortSellQuantityProperty().getValue()));
	view.getValidity().setValue(marketOrder.timeValidityTypeProperty().getValue());
	view.getPrice().setText(FormatHelper.bigDecimalToString(marketOrder.priceProperty().getValue()));

	// The placer comes from the order's current instruction; if there is none, the chained
	// getValue calls throw NullPointerException.
	view.setPlacer(order.currentInstructionProperty().getValue().placerProperty().getValue());

	view.getOrderType().setValue(marketOrder.orderTypeProperty().getValue());

	view.setOrderLegs(marketOrder.legsProperty(), marketOrder.transactionTypeProperty().getValue(), marketOrder.priceProperty().getValue());

	view.setInstrument(instrument);

	// the start time is taken through the time provider aspect, which applies the server time offset
	JoinPoint joinPoint = Factory.makeJP(serverDateJoinPoint, this, null);
	TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
	// The closure state order {this, joinPoint} must match the casts in ServerDateClosure.run. The
	// advice's return value is cast to Date, so it must return a Date.
	startTime = (Date) aspect.serverTimeOffsetDate(new ServerDateClosure(new Object[] { this, joinPoint })
		.linkClosureAndJoinPoint(4096));
    }
    
    @Override
    public void onStop() {
	// The view is destroyed before the superclass stop logic runs.
	getView().destroy();
	super.onStop();
    }
    
    public void cancel() {
	dismiss();
    }
    
    /**
     * bring up the confirmation dialog for amend only on the offchance that this amend involves
     * changing from a Buy to a Sell (or vice versa).
     */
    public void amendOrder(TransactionTypeProxy amendedTransactionType) {
	// The baseline is the market order's stored type, not anything edited in the form.
	Order.TransactionType previousTransType = marketOrder.transactionTypeProperty().getValue();
	
	// The two enums are bridged by constant name: valueOf throws IllegalArgumentException if
	// TransactionTypeProxy has no constant with that name, and a null type stays null.
	TransactionTypeProxy previousTransType2 = previousTransType == null ? null : TransactionTypeProxy.valueOf(previousTransType.name());
	
	// Enum constants compare exactly by identity. A Buy line amended to Sell shows the dialog, a
	// Buy line kept as Buy is sent at once, and a null previous type with any non-null amended
	// type also shows the dialog.
	if (previousTransType2 != amendedTransactionType) {
	    
	    String message = String.format("Are you sure you want to swap the order from a %s to a %s ?", 
		    EnumUtil.getNameAsCamelCase(previousTransType2), 
		    EnumUtil.getNameAsCamelCase(amendedTransactionType));
	    
	    MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Ok")
		    .defaultButton()
		    .eventHandler(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
			    amendOrderConfirmed(amendedTransactionType);
			}
		    })
		    .build();
	    
	    // Cancel sends nothing and leaves the buttons untouched, since they are only disabled
	    // inside amendOrderConfirmed.
	    MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel")
		    .eventHandler(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
			    // do nothing
			}
		    })
		    .build();
	    
	    messageBox.showMessage(getView().asNode(), 
		    "Transaction Type Override", 
		    message, 
		    true, 
		    okButton, cancelButton);
	    
	} else {
	    amendOrderConfirmed(amendedTransactionType);
	}
    }

    /**
     * invoke working amend order line
     */
    private void amendOrderConfirmed(final TransactionTypeProxy amendedTransactionType) {
	// An invalid advice returns before the buttons are disabled, so no request is sent and there
	// is nothing to restore.
	if (!adviceHelper.isValid()) {
	    return;
	}
	
	final TMCWorkingAmendLineOrderPadView view = getView();
	
	final ButtonState buttonState = view.getButtonState();
	// The buttons stay disabled for the whole request and are restored either by finallyHandler on
	// the result path or directly in onFailure.
	buttonState.disable();
	
	final Runnable finallyHandler = new Runnable() {

	    @Override
	    public void run() {
		buttonState.restore();
	    }

	};

	// The pad closes only when TradingResultHelper runs this handler, not merely when a response
	// arrives.
	final Runnable successHandler = new Runnable() {

	    @Override
	    public void run() {
		dismiss();
	    }

	};
	
	// Price is parsed with false as the second argument and both quantities with true, so they
	// follow different parsing rules inside FormatHelper.
	final BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
	final BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
	final BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);
	final UserProxy takenBy = view.getTakenBy();
	// When no taken-by user is chosen, a null id is sent.
	final EntityId takenById = takenBy != null ? takenBy.entityId() : null;
	final String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
	final Order.TimeValidityType timeValidityType = view.getValidity().getValue();
	// These constants are sent as fixed nulls and false on every amendment, whatever the form
	// shows.
	final Date expiryDate = null;
	final Date placedTimestamp = view.getPlacedDateTime().getDateValue();
	final String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
	final OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
	final Order.ClientOrderType orderType = view.getOrderType().getValue();
	final AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
	final BigDecimal displayedQuantity = null;
	final boolean undisclosed = false;
	final BigDecimal minimumExecutionQuantity = null;
	final boolean preferenceOnly = false;
	final boolean singleFillMinimumQuantity = false;
	final List legs = view.getOrderLegs();
	final StrategyTypeProxy strategyType = null;
	final List attributes = null;

	WorkingAmendOrderLineParametersProxy params = EntityProxy.createProxy(WorkingAmendOrderLineParametersProxy.class);

	// The parent order is sent by its versioned id and the line being amended by the market
	// order's entity id, captured in start.
	params.setOrderId(order.getVersionedEntityId());
	params.setTakenById(takenById);
	params.setOrderPlacer(placer);
	params.setMarketOrderId(marketOrder.getEntityId());

	params.setExpiryDate(expiryDate);

	// Exchange, currency and destination are the same fixed values for every amendment from this
	// pad.
	params.setExchangeMarket(ExchangeMarket.ASX);
	params.setCurrencyCode("AUD");
	params.setOrderDestination(OrderDestinationTypeProxy.SOR);

	// The client order type is mapped to the proxy enum by constant name; when the form has no
	// selection the setter is not called at all.
	if (orderType != null) {
	    ClientOrderTypeProxy orderTypeProxy = ClientOrderTypeProxy.valueOf(orderType.name());
	    params.setClientOrderType(orderTypeProxy);
	}

	// The type comes from the argument rather than the form, so the value confirmed in the dialog
	// is the one sent.
	params.setTransactionType(amendedTransactionType);
	params.setPrice(price);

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

	AdviserTradingContext tradingContext = adviserTradingContextProvider.get();
	
	// The request is fired asynchronously and its receiver is tied to this pad's view node.
	tradingContext.workingAmendOrderLineV2(params).fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {

	    @Override
	    public void onSuccess(TradingResultProxy response) {
		// Restoring the buttons on this path depends on TradingResultHelper running
		// finallyHandler, and dismissing the pad depends on it running successHandler.
		tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), response, successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
	    }

	    @Override
	    public void onFailure(InvocationFailure failure) {
		// The base handling runs first, then the buttons are re-enabled so the user can try again.
		super.onFailure(failure);
		buttonState.restore();
	    }

	});
    }
    
    private void configureData(final Order order) {
	// Data is loaded per account id, and the order is captured so compliance can be configured
	// against it when the response arrives.
	orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>() {

	    @Override
	    public void onSuccess(OrderPadData response) {
		adviceHelper.configureData(response);
		complianceHelper.configureData(response, order);
	    }

	});
    }
    
    /**
     * Static and package-visible so ServerDateClosure can call it. It ignores both parameters and
     * returns the local machine's current time, which is the value the time advice gets when it
     * proceeds.
     */
    static final Date newServerDate(TMCWorkingAmendLineOrderPadPresenter presenter, JoinPoint joinPoint) {
	return new Date();
    }
    
    public boolean canExecuteShortSells() {
	return canExecuteShortSells;
    }
    
    /**
     * Registers a constructor-call join point for java.util.Date with an empty parameter list;
     * doStart uses the result to build the join point it passes to the time aspect.
     */
    private static void preClinit() {
	Factory factory = new Factory("TMCWorkingAmendLineOrderPadPresenter.java",
		TMCWorkingAmendLineOrderPadPresenter.class);
	serverDateJoinPoint = factory.makeSJP("constructor-call",
		factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 139);
    }
}
