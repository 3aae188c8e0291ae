/*
 * Drives a non-modal dialog that shows an existing order read-only and sends a cancel instruction
 * for it. start(Order, Node) keeps the order and opens the dialog. It then starts an asynchronous
 * account data load, fills the view from the order's properties and records a start time.
 * cancelOrder then reads the operator-entered fields and combines them with advice built from that
 * start time and the settlement details. It sends the resulting cancel parameters through the
 * adviser trading context. The order and startTime fields are shared between the two, so
 * cancelOrder relies on start(Order, Node) having run first.
 */
package au.com.bravitro.trademax.client.widget.orderpad.cancel;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.CancelOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.MarketInfoHelperFactory;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.telemetry.Span;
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

import java.util.Date;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class CancelOrderPadPresenter extends AbstractDialogFXPresenter<CancelOrderPadView> {
	private final OrderPadCache orderPadCache;
	private final Provider<AdviserTradingContext> adviserTradingContextProvider;
	private final TradingResultHelper tradingResultHelper;
	private final OrderHelper orderHelper;
	private final AdviceHelper adviceHelper;
	private final SettlementHelper settlementHelper;
	private final ComplianceHelper complianceHelper;
	private final MarketInfoHelper marketInfoHelper;
	/**
	 * Set by start(Order, Node); cancelOrder reads its versioned id, so it stays null if only
	 * start(Node) was used.
	 */
	private Order order;
	/**
	 * Time the pad was opened, as returned by the time provider aspect; passed to
	 * createOrderAdvice when the cancel is sent.
	 */
	private Date startTime;
	/**
	 * Static descriptor of the Date constructor call, built once at class load; start wraps it in
	 * a per-call join point.
	 */
	private static JoinPoint.StaticPart dateConstructorJoinPoint;

	static {
		// Runs at class load, so dateConstructorJoinPoint is set before any start call can use it.
		initJoinPoints();
	}

	@Inject
	public CancelOrderPadPresenter(CancelOrderPadView view, SceneFactory sceneFactory,
			OrderPadCache orderPadCache, Provider<OrderPadContext> orderPadContextProvider,
			Provider<AdviserTradingContext> adviserTradingContextProvider,
			TradingResultHelper tradingResultHelper, MarketInfoHelperFactory marketInfoHelperFactory) {
		super(view, sceneFactory);
		this.orderPadCache = orderPadCache;
		this.adviserTradingContextProvider = adviserTradingContextProvider;
		this.tradingResultHelper = tradingResultHelper;
		// Each helper is built around this view's own sub-widgets, so every presenter instance
		// owns its own set.
		orderHelper = new OrderHelper(view, orderPadContextProvider);
		adviceHelper = new AdviceHelper(view.getAdviceWidget(), false);
		settlementHelper = new SettlementHelper(view.getSettlementWidget());
		complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
		marketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(view.getMarketInfoWidget());
	}

	@Override
	protected void configureDialogStage(Stage stage) {
		stage.setTitle("Cancel Order");
		stage.setResizable(false);
	}

	@Override
	protected void viewDidShow() {
		getView().initFocus();
	}

	@Span
	public void start(Order order, Node parent) {
		// Kept because cancelOrder needs it later to build the cancel parameters.
		this.order = order;
		super.start(parent);

		// Only starts an asynchronous load; advice and compliance data are applied in its
		// callback, which may arrive after this method returns.
		configureData(order);

		CancelOrderPadView view = getView();
		AccountProxy account = order.getAccountProxy();
		orderHelper.configureAccountDetails(account);
		// The compliance helper takes an observable account, so the fixed account is wrapped in a
		// read-only property.
		complianceHelper.configureSearches(new ReadOnlyObjectWrapper<AccountProxy>(account));
		orderHelper.configureInstrumentDetails(order);
		marketInfoHelper.configureMarketInfo(order);
		// Only BUY or SELL selects a check box; any other side leaves both unselected.
		configureSide(order.orderSideProperty().getValue());
		view.setDestinationAndOrderType(order.destinationProperty().getValue(),
				order.exchangeMarketProperty().getValue(), order.currencyCodeProperty().getValue(),
				order.orderTypeProperty().getValue(), order.timeValidityTypeProperty().getValue());
		configurePrice(order);
		view.getUnits().setText(FormatHelper.bigDecimalToString(order.unitsProperty().getValue()));
		view.getValidity().setValue(order.timeValidityTypeProperty().getValue());
		view.getExpiryDate().dateValueProperty().set(order.expiryDateProperty().getValue());
		settlementHelper.setOrderRegistrationDetails(order);

		// The start time is taken through the time provider aspect, which adjusts it to server time
		JoinPoint point = Factory.makeJP(dateConstructorJoinPoint, this, null);
		// Rather than calling new Date() directly, the call is packaged as a closure holding this
		// presenter and the join point. The aspect's serverTimeOffsetDate decides the returned
		// Date, and the closure's run delegates to createDate.
		TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
		Object[] closureState = new Object[2];
		closureState[0] = this;
		closureState[1] = point;
		startTime = (Date) aspect.serverTimeOffsetDate(new CancelOrderPadPresenterTimeClosure(closureState)
				.linkClosureAndJoinPoint(4096));
	}

	/**
	 * Overload without an order only opens the dialog; the field values, helper data and startTime
	 * are left unset.
	 */
	@Override
	@Span
	public void start(Node parent) {
		super.start(parent);
	}

	@Override
	public void onStop() {
		// Helpers and view are torn down before the base class finishes stopping.
		marketInfoHelper.destroy();
		getView().destroy();
		super.onStop();
	}

	protected Modality getDialogStageModality() {
		// NONE lets the user keep working in other windows while the pad is open.
		return Modality.NONE;
	}

	protected boolean isPseudoSingleton() {
		return true;
	}

	public void close() {
		dismiss();
	}

	public void cancelOrder() {
		// Invalid advice stops the cancel before any button change or request, so nothing needs
		// restoring.
		if (!adviceHelper.isValid()) {
			return;
		}
		CancelOrderPadView view = getView();

		final ButtonState buttonState = view.getButtonState();
		// Disabled to block a second submission while the request is in flight. The failure path
		// and the finally handler given to the result helper both restore it.
		buttonState.disable();

		Runnable finallyHandler = new Runnable() {
			@Override
			public void run() {
				buttonState.restore();
			}
		};

		// Handed to the result helper, which decides when to run it; running it closes the pad.
		final Runnable successHandler = new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		};

		final UserProxy takenBy = view.getTakenBy();
		// A missing taker sends a null id instead of failing.
		EntityId takenById = (takenBy != null) ? takenBy.entityId() : null;
		// Blank text becomes null, so empty strings are not sent in the parameters.
		String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
		Date placedTimestamp = view.getPlacedDateTime().getDateValue();
		String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
		OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
		// Advice is stamped with the time the pad opened, not the time of this click.
		AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
		OrderSettlementDetailsProxy orderRegistrationDetails = settlementHelper
				.getOrderRegistrationDetails();
		CancelOrderParametersProxy params = EntityProxy.createProxy(CancelOrderParametersProxy.class);
		params.setOrderId(order.getVersionedEntityId());
		params.setTakenById(takenById);
		params.setOrderPlacer(placer);
		params.setOrderInstructionAdvice(advice);
		params.setPlacedTimestamp(placedTimestamp);
		params.setOpInstruction(opInstruction);
		params.setOrderMethod(orderMethod);
		params.setSettlementDetails(orderRegistrationDetails);
		// The request is asynchronous, and its receiver is bound to the view's node.
		adviserTradingContextProvider.get().cancelOrder(params)
				.fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {
					@Override
					public void onSuccess(TradingResultProxy response) {
						tradingResultHelper.handleInstructionExecuteResult(
								CancelOrderPadPresenter.this.getView().asNode(), response,
								successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
					}

					@Override
					public void onFailure(InvocationFailure failure) {
						// Base failure handling runs first, then the buttons are re-enabled so the
						// user can retry.
						super.onFailure(failure);
						buttonState.restore();
					}
				});
	}

	private void configurePrice(Order order) {
		CancelOrderPadView view = getView();
		// Order types that cannot carry a limit price show the price of the first market order
		// that is on market. For example, with one off-market order and one on-market order at
		// 1.25, the field shows 1.25 as formatted by FormatHelper.
		if (!order.orderTypeProperty().getValue().canHaveLimitPrice()) {
			boolean found = false;
			for (MarketOrder marketOrder : order.marketOrdersProperty()) {
				if (marketOrder.isOnMarket()) {
					view.getPrice().setText(
							FormatHelper.bigDecimalToString(marketOrder.priceProperty().getValue()));
					found = true;
					break;
				}
			}
			if (!found) {
				// Cleared when no market order is on market, so no stale text remains.
				view.getPrice().setText("");
			}
		} else {
			view.getPrice().setText(FormatHelper.bigDecimalToString(order.priceProperty().getValue()));
		}
	}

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

	private void configureData(final Order order) {
		// Data is looked up by account id; only onSuccess is overridden, so failures fall to the
		// base receiver.
		orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>() {
			@Override
			public void onSuccess(OrderPadData response) {
				adviceHelper.configureData(response);
				complianceHelper.configureData(response, order);
			}
		});
	}

	/**
	 * Produces the local clock time that the aspect works from; the presenter and join point
	 * arguments are not used here.
	 */
	static final Date createDate(CancelOrderPadPresenter presenter, JoinPoint point) {
		return new Date();
	}

	private static void initJoinPoints() {
		// Describes a constructor call to java.util.Date with an empty parameter list, for use by
		// start's join point.
		Factory factory = new Factory("CancelOrderPadPresenter.java", CancelOrderPadPresenter.class);
		dateConstructorJoinPoint = factory.makeSJP("constructor-call",
				factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 117);
	}

}
