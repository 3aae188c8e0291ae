/*
 * Presenter for the dialog that amends an existing TMC order. doStart copies the order into the
 * view, starts an asynchronous load of account data through the cache, and records a start time.
 * amendOrder checks whether the transaction type is being swapped, then builds an
 * AmendOrderParametersProxy from view fields and fixed defaults and sends it through
 * AdviserTradingContext. The start time comes from passing a StartTimeClosure around
 * createStartTime to TimeProviderAspect.serverTimeOffsetDate, using a join point static part built
 * once in the static initializer. The order field set in doStart is read by amendOrder, so doStart
 * must run first.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.amend;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.AmendOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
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
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SettlementHelper;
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
import org.apache.shiro.subject.Subject;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TMCAmendOrderPadPresenter extends AbstractAmendingOrderPadPresenter<TMCAmendOrderPadView> {

	private final OrderPadCache orderPadCache;

	private final Provider<AdviserTradingContext> adviserTradingContextProvider;

	private final TradingResultHelper tradingResultHelper;

	private final MessageBox messageBox;

	private final OrderHelper orderHelper;

	private final AdviceHelper adviceHelper;

	private final SettlementHelper settlementHelper;

	private final ComplianceHelper complianceHelper;

	private final TMCButtonHelper tmcButtonHelper;

	/**
	 * Fixed at construction from the current Shiro subject's permission; being final, it keeps
	 * that value for the dialog's lifetime.
	 */
	private final boolean canExecuteShortSells;

	/**
	 * Null until doStart has run; amendOrderConfirmed passes it to the advice helper, so advice
	 * carries the dialog's start time rather than the submission time.
	 */
	private Date startTime;

	/**
	 * The order being amended; amendOrder dereferences it, so calling amendOrder before doStart
	 * fails.
	 */
	private Order order;

	// join point of the start time Date construction, advised by TimeProviderAspect
	private static JoinPoint.StaticPart startTimeJoinPoint;

	static {
		// Runs once per class load, so startTimeJoinPoint exists before any doStart builds a join
		// point from it.
		initJoinPoints();
	}

	@Inject
	public TMCAmendOrderPadPresenter(TMCAmendOrderPadView view, SceneFactory sceneFactory, OrderPadCache orderPadCache, Provider<OrderPadContext> orderPadContextProvider,
			Provider<AdviserTradingContext> adviserTradingContextProvider, TradingResultHelper tradingResultHelper, InstrumentSubscriptionManager instrumentSubscriptionManager,
			MessageBox messageBox) {
		super(view, sceneFactory, instrumentSubscriptionManager);

		this.orderPadCache = orderPadCache;
		this.adviserTradingContextProvider = adviserTradingContextProvider;
		this.tradingResultHelper = tradingResultHelper;
		this.messageBox = messageBox;

		// Helpers are built per presenter around this view or its sub-widgets, so each dialog
		// instance has its own set.
		orderHelper = new OrderHelper(view, orderPadContextProvider);
		adviceHelper = new AdviceHelper(view.getAdviceWidget(), false);
		settlementHelper = new SettlementHelper(view.getSettlementWidget());
		complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
		tmcButtonHelper = new TMCButtonHelper(view);

		Subject subject = SecurityUtils.getSubject();
		canExecuteShortSells = subject.isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);

		// Pushes the permission into the view so the short-sell controls match it from the start.
		getView().setShortSellEnabled(canExecuteShortSells);
	}

	@Override
	protected void configureDialogStage(final Stage stage) {
		stage.setTitle("Amend TMC Order");
		stage.setResizable(false);
	}

	@Override
	protected void viewDidShow() {
		getView().initFocus();
	}

	@Override
	protected void doStart(Order order, Node targetNode, Instrument instrument) {
		// Stored first because amendOrder later reads this order's transaction type and versioned
		// id.
		this.order = order;

        // start-up
        super.start(targetNode);
        
		// Only starts an asynchronous load; advice and compliance data arrive later in its
		// receiver, so the steps below must not depend on them.
		configureData(order);

		TMCAmendOrderPadView view = getView();

		final AccountProxy account = order.getAccountProxy();
		orderHelper.configureAccountDetails(account);
		complianceHelper.configureSearches(new ReadOnlyObjectWrapper<AccountProxy>(account));

		orderHelper.configureInstrumentDetails(order);

		tmcButtonHelper.setTransactionType(order.transactionTypeProperty().getValue());

		// The order type is always set to LIMIT, whatever type the order itself carries.
		view.getOrderType().setValue(Order.ClientOrderType.LIMIT);

		view.getUnits().setText(FormatHelper.bigDecimalToString(order.unitsProperty().getValue()));
		view.getShortSellQuantity().setText(FormatHelper.bigDecimalToString(order.shortSellQuantityProperty().getValue()));

		view.getValidity().setValue(order.timeValidityTypeProperty().getValue());

		// The legs are shown together with the order's own transaction type and price.
		view.setOrderLegs(order.legsProperty(), order.transactionTypeProperty().getValue(), order.priceProperty().getValue());
		view.setInstrument(instrument);
		
		settlementHelper.setOrderRegistrationDetails(order);
		
		// the start time is taken from TimeProviderAspect, which offsets it to the server time
		JoinPoint joinPoint = Factory.makeJP(startTimeJoinPoint, this, null);
		TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
		// The state array order must match StartTimeClosure.run, which reads index 0 as the
		// presenter and index 1 as the join point.
		Object[] closureState = new Object[] { this, joinPoint };
		// The aspect's advice decides the returned value, which is cast to Date; createStartTime
		// alone would give the local clock time.
		startTime = (Date) aspect.serverTimeOffsetDate(new StartTimeClosure(closureState).linkClosureAndJoinPoint(4096));
	}

	@Override
	public void onStop() {
		// The view is destroyed before the superclass stop logic runs.
		getView().destroy();

		super.onStop();
	}

	protected Modality getDialogStageModality() {
		/*
         *  Modality of .NONE means that other windows can be brought in front of this one.  
         */
		
		return Modality.NONE;
	}

	protected boolean isPseudoSingleton() {
		return true;
	}

	public void cancel() {
		dismiss();
	}

	public void amendOrder(final TransactionTypeProxy amendedTransactionType) {
		Order.TransactionType transactionType = order.transactionTypeProperty().getValue();
		// The order's enum is mapped to the proxy enum by constant name, so both enums must share
		// names or valueOf throws; a null type stays null.
		TransactionTypeProxy orderTransactionType = (transactionType == null) ? null : TransactionTypeProxy.valueOf(transactionType.name());

		// Enums are compared by identity. Example: an order held as BUY amended as SELL differs,
		// so the user must confirm first; choosing Cancel does nothing and leaves the dialog open.
		// If the types match, the amendment goes ahead without a prompt.
		if (orderTransactionType != amendedTransactionType) {
	        
			String message = String.format("Are you sure you want to swap the order from a %s to a %s ?", EnumUtil.getNameAsCamelCase(orderTransactionType),
					EnumUtil.getNameAsCamelCase(amendedTransactionType));

			MessageBox.ButtonDescriptor okButton = MessageBox.ButtonDescriptor.newBuilder("Ok").defaultButton().eventHandler(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent actionEvent) {
					amendOrderConfirmed(amendedTransactionType);
				}
			}).build();
			MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel").eventHandler(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent actionEvent) {
					// Do nothing.
				}
			}).build();

			messageBox.showMessage(getView().asNode(), "Transaction Type Override", message, true, okButton, cancelButton);

		} else {
			amendOrderConfirmed(amendedTransactionType);
		}
	}

	private void amendOrderConfirmed(final TransactionTypeProxy transactionType) {
		// Returning here happens before the buttons are disabled, so nothing needs restoring.
		if (!adviceHelper.isValid()) {

			// the advice is not valid, do not continue;
			return;
		}

		final TMCAmendOrderPadView view = getView();
		final ButtonState buttonState = view.getButtonState();
		// Disabled to block repeat submissions while the request is outstanding; the failure
		// receiver and the finally handler passed to the result helper both call restore.
		buttonState.disable();

		final Runnable finallyHandler = new Runnable() {
			public void run() {
				buttonState.restore();
			}
		};

		final Runnable successHandler = new Runnable() {

			public void run() {
				dismiss();
			}
		};

		// Expiry is always sent as null; the fields from displayedQuantity to attributes below are
		// likewise fixed for this order pad.
		final Date expiryDate = null;
		final BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);

		final BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
		final BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);

		final UserProxy takenBy = view.getTakenBy();
		// A missing taken-by user gives a null id instead of a NullPointerException.
		final EntityId takenById = (takenBy != null) ? takenBy.entityId() : null;

		final String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
		final Order.ClientOrderType orderType = view.getOrderType().getValue();

		final Order.TimeValidityType timeValidityType = view.getValidity().getValue();
		final Date placedTimestamp = view.getPlacedDateTime().getDateValue();
		final String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
		final OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
		// Uses the start time recorded in doStart, not the current time.
		final AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
		final OrderSettlementDetailsProxy orderRegistrationDetails = settlementHelper.getOrderRegistrationDetails();
		final List legs = view.getOrderLegs();

		final BigDecimal displayedQuantity = null;
		final boolean undisclosed = false;
		final BigDecimal minimumExecutionQuantity = null;
		final boolean preferenceOnly = false;
		final StrategyTypeProxy strategyType = null;
		final List attributes = null;

		final AmendOrderParametersProxy params = EntityProxy.createProxy(AmendOrderParametersProxy.class);
		// Uses the versioned id of the order shown in the dialog, not a plain id.
		params.setOrderId(order.getVersionedEntityId());
		params.setTakenById(takenById);
		params.setOrderPlacer(placer);
		params.setExpiryDate(expiryDate);
		// Market, currency and destination are fixed to ASX, AUD and SOR for every amendment from
		// this pad.
		params.setExchangeMarket(ExchangeMarket.ASX);
		params.setCurrencyCode("AUD");
		params.setOrderDestination(OrderDestinationTypeProxy.SOR);

		// A null order type is left unset on params; a non-null one is mapped by constant name, as
		// in amendOrder.
		if (orderType != null) {
			ClientOrderTypeProxy orderTypeProxy = ClientOrderTypeProxy.valueOf(orderType.name());
			params.setClientOrderType(orderTypeProxy);

		}
		// The type confirmed by the user, which may differ from the order's current type.
		params.setTransactionType(transactionType);
		params.setPrice(price);

		// Same handling as the order type: null leaves validity unset, otherwise mapped by
		// constant name.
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

		// Single-fill minimum quantity is always sent as false.
		params.setSingleFillMinimumQuantity(false);
		params.setSettlementDetails(orderRegistrationDetails);
		params.setStrategyType(strategyType);
		params.setAttributeValues(attributes);

		// A fresh context is obtained from the provider for each amendment.
		AdviserTradingContext adviserTradingContext = adviserTradingContextProvider.get();
		
		// On success the result helper receives the dismiss and restore handlers and decides which
		// to run; on failure the default failure handling runs first and then the buttons are
		// re-enabled.
		adviserTradingContext.amendOrder(params).fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {
			@Override
                    public void onSuccess(TradingResultProxy response) {
                        tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), response, successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
                    }

			@Override
			public void onFailure(InvocationFailure failure) {
				super.onFailure(failure);
				buttonState.restore();
			}
		});
	}

	/**
	 * Target reached by StartTimeClosure.run; it returns the local clock time as the value the
	 * advice proceeds to.
	 */
	static final Date createStartTime(TMCAmendOrderPadPresenter presenter, JoinPoint joinPoint) {
		return new Date();
	}

	private void configureData(final Order order) {
		// Data is loaded per account id; the receiver hands the same OrderPadData to the advice
		// helper and, together with the order, to the compliance helper.
		orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>() {
                    public void onSuccess(OrderPadData response) {
						adviceHelper.configureData(response);
						complianceHelper.configureData(response, order);
					}

				});
	}

	/**
	 * Exposes the value fixed in the constructor.
	 */
	public boolean canExecuteShortSells() {
		return canExecuteShortSells;
	}

	private static void initJoinPoints() {
		// Built once; the static part describes a constructor call to java.util.Date and is
		// combined with this presenter on each doStart.
		Factory factory = new Factory("TMCAmendOrderPadPresenter.java", TMCAmendOrderPadPresenter.class);
		startTimeJoinPoint = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 136);
	}
}
