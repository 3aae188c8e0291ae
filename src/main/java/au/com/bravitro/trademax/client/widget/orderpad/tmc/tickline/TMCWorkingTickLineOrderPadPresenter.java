/*
 * Shows a non-modal dialog that moves a working order's market order up or down one tick line,
 * prefilled with read-only details from the order and its market order. start records the order,
 * market order and direction, opens the dialog, asks the cache for account data that the advice
 * and compliance helpers need, fills the view, and stamps a start time. tickLine then checks the
 * advice, locks the buttons, and sends the up or down request through the adviser trading context.
 * The result helper either dismisses the dialog on success or unlocks the buttons, and a transport
 * failure also unlocks them.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.tickline;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.ComplianceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderHelper;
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

public class TMCWorkingTickLineOrderPadPresenter extends AbstractDialogFXPresenter<TMCWorkingTickLineOrderPadView> {

	private final OrderPadCache orderPadCache;
	private final Provider<AdviserTradingContext> adviserTradingContextProvider;
	private final TradingResultHelper tradingResultHelper;
	private final OrderHelper orderHelper;
	private final AdviceHelper adviceHelper;
	private final ComplianceHelper complianceHelper;
	/**
	 * Selects between the up and down server calls and between the two title texts; it is assigned
	 * only in start.
	 */
	private boolean tickUp;
	private Order order;
	private MarketOrder marketOrder;
	/**
	 * Captured at the end of start and handed to createOrderAdvice when the request is built, so
	 * tickLine must not run before start.
	 */
	private Date startTime;

	@Inject
	public TMCWorkingTickLineOrderPadPresenter(final TMCWorkingTickLineOrderPadView view, final SceneFactory sceneFactory,
			final OrderPadCache orderPadCache, final Provider<OrderPadContext> orderPadContextProvider,
			final Provider<AdviserTradingContext> adviserTradingContextProvider,
			final TradingResultHelper tradingResultHelper) {
		super(view, sceneFactory);
		this.orderPadCache = orderPadCache;
		this.adviserTradingContextProvider = adviserTradingContextProvider;
		this.tradingResultHelper = tradingResultHelper;
		this.orderHelper = new OrderHelper(view, orderPadContextProvider);
		this.adviceHelper = new AdviceHelper(view.getAdviceWidget(), false);
		this.complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
	}

	@Override
	protected void configureDialogStage(final Stage stage) {
		// Reads tickUp, which start assigns before calling super.start, so the title matches the
		// direction the dialog was opened for.
		stage.setTitle(tickUp ? "Tick Line Up" : "Tick Line Down");
		stage.setResizable(false);
	}

	@Override
	protected void viewDidShow() {
		getView().initFocus();
	}

	public void start(final Order order, final MarketOrder marketOrder, final boolean tickUp, final Node parent) {
		this.order = order;
		this.marketOrder = marketOrder;
		this.tickUp = tickUp;
		// The order, market order and direction are stored before the dialog starts so any stage
		// setup that reads them sees the new values.
		super.start(parent);

		// The cache replies through a receiver, so the advice and compliance helpers may be
		// configured after the fields below are already filled.
		configureData(order);

		final TMCWorkingTickLineOrderPadView view = getView();
		view.getTickLineButton().setText(tickUp ? "Tick Line Up" : "Tick Line Down");

		final AccountProxy account = order.getAccountProxy();
		orderHelper.configureAccountDetails(account);
		// The account is wrapped in a fixed property because configureSearches takes an observable
		// value, and here the account never changes.
		complianceHelper.configureSearches(new ReadOnlyObjectWrapper<AccountProxy>(account));
		orderHelper.configureInstrumentDetails(order);

		setTransactionType(marketOrder.transactionTypeProperty().getValue());
		view.getOrderType().setValue(order.orderTypeProperty().getValue());
		view.getUnits().setText(FormatHelper.bigDecimalToString(marketOrder.unitsProperty().getValue()));
		view.getValidity().setValue(marketOrder.timeValidityTypeProperty().getValue());
		view.getPrice().setText(FormatHelper.bigDecimalToString(marketOrder.priceProperty().getValue()));
		// Requires the order to carry a current instruction, because its placer is read without a
		// null check.
		view.setPlacer(order.currentInstructionProperty().getValue().placerProperty().getValue());
		view.setOrderLegs(marketOrder.legsProperty(),
				marketOrder.transactionTypeProperty().getValue(),
				marketOrder.priceProperty().getValue());
		view.setInstrumentId(order.getInstrumentId());
		// woven by TimeProviderAspect to give the server-adjusted time
		startTime = new Date();
	}

	@Override
	public void onStop() {
		getView().destroy();
		super.onStop();
	}

	/**
	 * Modality NONE leaves other windows usable while the dialog is open.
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

	public void tickLine() {
		// If the advice is invalid, nothing is sent and the buttons stay enabled.
		if (!adviceHelper.isValid()) {
			return;
		}

		final TMCWorkingTickLineOrderPadView view = getView();
		final ButtonState buttonState = view.getButtonState();
		// Buttons are disabled before the request is built to block repeat submissions; both the
		// finally handler and onFailure restore them.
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
		final UserProxy takenBy = view.getTakenBy();
		// Taken-by is optional; when no user is chosen, a null id is sent.
		final EntityId takenById = takenBy != null ? takenBy.entityId() : null;
		final String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
		final Date placedTimestamp = view.getPlacedDateTime().getDateValue();
		final String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
		final OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
		final AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
		final AdviserTradingContext adviserTradingContext = adviserTradingContextProvider.get();
		final Request request;
		// Both branches pass the same arguments, and only the server method differs with the
		// direction. The versioned id identifies the order at the version the dialog showed.
		if (tickUp) {
			request = adviserTradingContext.workingTickOrderLineUp(order.getVersionedEntityId(), takenById, placer,
					marketOrder.getEntityId(), advice, placedTimestamp, opInstruction, orderMethod);
		} else {
			request = adviserTradingContext.workingTickOrderLineDown(order.getVersionedEntityId(), takenById, placer,
					marketOrder.getEntityId(), advice, placedTimestamp, opInstruction, orderMethod);
		}
		request.fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {
			@Override
			public void onSuccess(final TradingResultProxy response) {
				// The result helper inspects the trading result; successHandler closes the dialog
				// and finallyHandler restores the buttons.
				tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), response, successHandler,
						finallyHandler, TradingResultHelper.Mode.ADVISER);
			}

			@Override
			public void onFailure(final InvocationFailure failure) {
				// The default failure handling runs first, then the buttons are restored so the
				// user can retry.
				super.onFailure(failure);
				buttonState.restore();
			}
		});
	}

	private void setTransactionType(final Order.TransactionType transactionType) {
		// Only CREDIT and DEBIT tick a box; any other type leaves both boxes as they are.
		switch (transactionType) {
			case CREDIT:
				getView().getCreditCheck().setSelected(true);
				break;
			case DEBIT:
				getView().getDebitCheck().setSelected(true);
				break;
			default:
				break;
		}
	}

	private void configureData(final Order order) {
		// Data is loaded by account id; the response configures the advice helper first, then the
		// compliance helper with the same order.
		orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>() {
			@Override
			public void onSuccess(final OrderPadData response) {
				adviceHelper.configureData(response);
				complianceHelper.configureData(response, order);
			}
		});
	}

}
