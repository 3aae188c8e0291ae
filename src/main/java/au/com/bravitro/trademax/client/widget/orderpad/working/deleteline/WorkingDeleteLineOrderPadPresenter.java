/*
 * Drives a non-modal dialog that shows one line of a working order and asks the adviser trading
 * service to delete it. Callers use start(Order, MarketOrder, Node), which stores both orders,
 * fills the view from them, starts an async load of account data for the advice and compliance
 * helpers, and records a start time. deleteLine then reads the operator's entries from the view,
 * builds advice using that start time, and fires the delete request. The buttons stay disabled
 * until a result or failure comes back. onStop tears down the market-info helper and the view.
 */
package au.com.bravitro.trademax.client.widget.orderpad.working.deleteline;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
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

public class WorkingDeleteLineOrderPadPresenter extends AbstractDialogFXPresenter<WorkingDeleteLineOrderPadView> {

	private final OrderPadCache orderPadCache;
	private final Provider<AdviserTradingContext> adviserTradingContextProvider;

	private final TradingResultHelper tradingResultHelper;
	private final OrderHelper orderHelper;
	private final AdviceHelper adviceHelper;
	private final ComplianceHelper complianceHelper;
	private final MarketInfoHelper marketInfoHelper;

	/**
	 * Set only by start(Order, MarketOrder, Node). deleteLine dereferences both fields, so that
	 * start overload must run before a delete is submitted.
	 */
	private Order order;
	private MarketOrder marketOrder;
	/**
	 * Taken with new Date() at the end of start and handed to adviceHelper.createOrderAdvice on
	 * each delete submission.
	 */
	private Date startTime;

	@Inject
	public WorkingDeleteLineOrderPadPresenter(
			final WorkingDeleteLineOrderPadView view,
			final SceneFactory sceneFactory,
			final OrderPadCache orderPadCache,
			final Provider<OrderPadContext> orderPadContextProvider,
			final Provider<AdviserTradingContext> adviserTradingContextProvider,
			final TradingResultHelper tradingResultHelper,
			final MarketInfoHelperFactory marketInfoHelperFactory) {
		super(view, sceneFactory);
		this.orderPadCache = orderPadCache;
		this.adviserTradingContextProvider = adviserTradingContextProvider;
		this.tradingResultHelper = tradingResultHelper;
		// The helpers are built here rather than injected, so each is bound to this view or one of
		// its sub-widgets for the presenter's lifetime.
		orderHelper = new OrderHelper(view, orderPadContextProvider);
		adviceHelper = new AdviceHelper(view.getAdviceWidget(), false);
		complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
		marketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(view.getMarketInfoWidget());
	}

	@Override
	protected void configureDialogStage(final Stage stage) {
		stage.setTitle("Delete Line");
		stage.setResizable(false);
	}

	@Override
	protected void viewDidShow() {
		getView().initFocus();
	}

	@Override
	@Span
	public void start(final Node parent) {
		super.start(parent);
	}

	/**
	 * Entry point for showing the pad against a specific order line. The plain start(Node) skips
	 * the order setup below.
	 */
	@Span
	public void start(final Order _order, final MarketOrder _marketOrder, final Node parent) {

		order = _order;
		marketOrder = _marketOrder;
		// Dialog setup in the superclass runs before the view fields are populated from the order.
		super.start(parent);

		//retrieving adviser profile data async, if not yet loaded
		//then widgets are initialized without updating it
		configureData(_order);

		WorkingDeleteLineOrderPadView view = getView();
		AccountProxy account = _order.getAccountProxy();
		orderHelper.configureAccountDetails(account);
		complianceHelper.configureSearches(new ReadOnlyObjectWrapper<>(account));
		orderHelper.configureInstrumentDetails(_order);

		marketInfoHelper.configureMarketInfo(_order);

		// Side is read from the market order line, while destination, market, currency, type and
		// validity come from the parent order.
		configureSide(_marketOrder.sideProperty().getValue()); 
		view.getOrderDestination().setValue(_order.destinationProperty().getValue());
		view.getExchangeMarket().setValue(_order.exchangeMarketProperty().getValue());
		view.getCurrencyCode().setValue(_order.currencyCodeProperty().getValue());
		view.getOrderType().setValue(_order.orderTypeProperty().getValue());
		view.getValidity().setValue(_order.timeValidityTypeProperty().getValue());

		// Units, expiry and price are also per line, so they come from the market order rather
		// than the order.
		view.getUnits().setText(FormatHelper.bigDecimalToString(_marketOrder.unitsProperty().getValue()));
		view.getExpiryDate().dateValueProperty().set(_marketOrder.expiryDateProperty().getValue());
		view.getPrice().setText(FormatHelper.bigDecimalToString(_marketOrder.priceProperty().getValue()));

		// Chains through the current instruction, so the order must have one when the pad opens.
		view.setPlacer(_order.currentInstructionProperty().getValue().placerProperty().getValue());

		//getting server time to correctly calc last trade time diff
		startTime = new Date();
	}

	@Override
	public void onStop() {
		// Releases the market-info helper before the view and the superclass stop, since it was
		// built around the view's widget.
		marketInfoHelper.destroy();
		getView().destroy();
		super.onStop();
	}

	/**
	 * NONE keeps other windows usable while this pad is open.
	 */
	protected Modality getDialogStageModality() {
		return Modality.NONE;
	}


	protected boolean isPseudoSingleton() {
		return true;
	}

	//=========================================================================
	// EVENT HANDLERS
	//=========================================================================

	public void close() {
		dismiss();
	}

	public void deleteLine() {
		// Invalid advice returns before the buttons are disabled, so the user can correct it and
		// try again.
		if (!adviceHelper.isValid()) {
			return;
		}
		final WorkingDeleteLineOrderPadView view = getView();
		final ButtonState buttonState = view.getButtonState();
		// Blocks repeat submissions until one of the handlers below calls restore.
		buttonState.disable();

		// Passed to the result helper along with successHandler, which closes the dialog once the
		// instruction result is handled.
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

		final UserProxy takenBy = view.getTakenBy();
		// A blank taken-by selection is sent as a null id rather than failing.
		final EntityId takenById = takenBy == null ? null : takenBy.entityId();

		// nullIfEmpty sends empty placer and instruction text as null.
		final String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
		final Date placedTimestamp = view.getPlacedDateTime().getDateValue();
		final String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
		final OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();

		AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
		// Identifies the order by its versioned id and the line by its entity id.
		adviserTradingContextProvider.get()
		.workingDeleteOrderLine(order.getVersionedEntityId(), takenById, placer, marketOrder.getEntityId(),
				advice, placedTimestamp, opInstruction, orderMethod)
		.fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {

			@Override
			public void onSuccess(final TradingResultProxy response) {
				tradingResultHelper.handleInstructionExecuteResult(getView().asNode(),
						response, successHandler, finallyHandler,
						TradingResultHelper.Mode.ADVISER);
			}

			@Override
			public void onFailure(final InvocationFailure failure) {
				// The result helper is not involved on a failed call, so the buttons are restored
				// here after the default failure handling.
				super.onFailure(failure);
				buttonState.restore();
			}
		});
	}

	private void configureSide(final Order.SideType side) {
		// Only BUY and SELL tick a checkbox; any other value leaves both unticked. A null side
		// would throw when switched on.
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

	private void configureData(Order order) {
		// Keyed by account id and completed asynchronously, so the advice and compliance helpers
		// may receive their data after start has returned. No onFailure override is given, so load
		// failures get the AbstractReceiver default.
		orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>() {

			@Override
			public void onSuccess(OrderPadData response) {
				adviceHelper.configureData(response);
				complianceHelper.configureData(response, order);
			}

		});
	}

}
