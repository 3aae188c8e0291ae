/*
 * Presents a dialog that resubmits the current instruction of an existing order through the
 * operator trading context. doStart stores the order's versioned ids and transaction type, then
 * fills the view either from the order itself or from its current instruction, depending on the
 * instruction type. submitOrder compares the transaction type the user picked with the stored one
 * and asks for confirmation when they differ. submitOrderConfirmed then reads the view's fields,
 * disables the buttons and fires the request. A successful response can replace the stored
 * versioned ids, so a later submit refers to the newer versions.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.submit;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.InstructionResultProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;
import au.com.bravitro.trademax.client.orders.Order.TransactionType;
import au.com.bravitro.trademax.client.orders.OrderInstruction;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.OperatorTradingContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.MessageBox.ButtonDescriptor;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.orderpad.AbstractAmendingOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.button.TMCButtonHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper.Mode;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.dionglobal.trademax.shared.VersionedEntityId;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ReadOnlyProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;

public class TMCSubmitOrderPadPresenter extends AbstractAmendingOrderPadPresenter<TMCSubmitOrderPadView> {

	private final Provider<OperatorTradingContext> operatorTradingContextProvider;
	private final TradingResultHelper tradingResultHelper;
	private final MessageBox messageBox;

	private final OrderHelper orderHelper;
	private final TMCButtonHelper tmcButtonHelper;
	/**
	 * Read once at construction. Permission changes made later do not affect this presenter
	 * instance.
	 */
	private final boolean canExecuteShortSells;

	/**
	 * Set in doStart and replaced by updateVersionedIdsForTradingResult after a response that
	 * carries an instruction result. submitOrderConfirmed sends the current values each time it
	 * runs.
	 */
	private VersionedEntityId<OrderInstructionProxy> versionedInstructionId;
	private VersionedEntityId<OrderProxy> versionedOrderId;
	/**
	 * The transaction type of the order or instruction shown, not the one finally submitted.
	 * submitOrder compares against it to detect a swap.
	 */
	private TransactionType transactionType;

	@Inject
	public TMCSubmitOrderPadPresenter(final TMCSubmitOrderPadView view,
			final SceneFactory sceneFactory,
			final Provider<OrderPadContext> orderPadContextProvider,
			final Provider<OperatorTradingContext> operatorTradingContextProvider,
			final TradingResultHelper tradingResultHelper,
			final InstrumentSubscriptionManager instrumentSubscriptionManager,
			final MessageBox messageBox) {
		super(view, sceneFactory, instrumentSubscriptionManager);
		this.operatorTradingContextProvider = operatorTradingContextProvider;
		this.tradingResultHelper = tradingResultHelper;
		this.messageBox = messageBox;

		this.orderHelper = new OrderHelper(view, orderPadContextProvider);
		this.tmcButtonHelper = new TMCButtonHelper(view);

		// Uses the Shiro subject bound to the thread that constructs the presenter.
		canExecuteShortSells = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);

		// Set before doStart fills any field, so the view already knows whether short selling
		// applies.
		getView().setShortSellEnabled(canExecuteShortSells);
	}

	@Override
	protected void configureDialogStage(final Stage stage) {
		stage.setTitle("Submit Order");
		stage.setResizable(false);
	}

	@Override
	protected void viewDidShow() {
		getView().initFocus();
	}

	@Override
	protected void doStart(final Order order, final Node parent, final Instrument instrument) {
		// Both ids are captured before super.start so they are in place whatever the switch below
		// does.
		this.versionedInstructionId = order.getCurrentInstructionVersionedEntityId();
		this.versionedOrderId = order.getVersionedEntityId();

		super.start(parent);
		final TMCSubmitOrderPadView view = getView();

		final AccountProxy account = order.getAccountProxy();
		orderHelper.configureAccountDetails(account);
		orderHelper.configureInstrumentDetails(order);

		final OrderInstruction currentInstruction = order.currentInstructionProperty().getValue();

		// A NEW instruction reads its values from the order itself. AMEND and the two working
		// types read them from the current instruction.
		switch (currentInstruction.instructionTypeProperty().getValue()) {
		case NEW:
			view.getUnits().setText(FormatHelper.bigDecimalToString(order.unitsProperty().getValue()));
			// Without the short sell permission, the field is given null text rather than the
			// order's short sell quantity.
			view.getShortSellQuantity().setText(canExecuteShortSells
					? FormatHelper.bigDecimalToString(order.shortSellQuantityProperty().getValue()) : null);

			view.getOrderType().setValue(order.orderTypeProperty().getValue());
			view.getValidity().setValue(order.timeValidityTypeProperty().getValue());
			transactionType = order.transactionTypeProperty().getValue();
			// For NEW and AMEND the price only reaches the legs; the price text field is filled
			// only in the working cases.
			view.setOrderLegs(order.legsProperty(), transactionType, order.priceProperty().getValue());
			break;
		case AMEND:
			view.getUnits()
				.setText(FormatHelper.bigDecimalToString(currentInstruction.unitsProperty().getValue()));
			view.getShortSellQuantity().setText(canExecuteShortSells
					? FormatHelper.bigDecimalToString(currentInstruction.shortSellQuantityProperty().getValue()) : null);

			view.getOrderType().setValue(currentInstruction.orderTypeProperty().getValue());
			view.getValidity().setValue(currentInstruction.timeValidityTypeProperty().getValue());
			transactionType = currentInstruction.transactionTypeProperty().getValue();
			view.setOrderLegs(currentInstruction.legsProperty(), transactionType, currentInstruction.priceProperty().getValue());
			break;
		// Both working types share this branch. It also fills the price field and defaults a
		// missing order type to LIMIT.
		case WORKING_SUBMIT:
		case WORKING_AMEND_LINE:
			view.getUnits()
					.setText(FormatHelper.bigDecimalToString(currentInstruction.unitsProperty().getValue()));
			view.getShortSellQuantity().setText(canExecuteShortSells
					? FormatHelper.bigDecimalToString(currentInstruction.shortSellQuantityProperty().getValue()) : null);
			view.getPrice()
					.setText(FormatHelper.bigDecimalToString(currentInstruction.priceProperty().getValue()));

			ClientOrderType orderType = currentInstruction.orderTypeProperty().getValue();
			if(orderType == null) {
				orderType = ClientOrderType.LIMIT;
			}
			view.getOrderType().setValue(orderType);
			view.getValidity().setValue(currentInstruction.timeValidityTypeProperty().getValue());
			transactionType = currentInstruction.transactionTypeProperty().getValue();
			view.setOrderLegs(currentInstruction.legsProperty(), transactionType, currentInstruction.priceProperty().getValue());
			break;
		default:
			// Reached after super.start(parent) has already run, so the failure happens with the
			// presenter started but the view only partly filled.
			throw new IllegalStateException("Submit not supported for this instruction type");
		}

		// Only reached when the switch assigned transactionType, which may still be null if the
		// source property was null.
		tmcButtonHelper.setTransactionType(transactionType);
		view.getOpInstruction().setText(currentInstruction.operatorInstructionsProperty().get());

		view.setInstrument(instrument);
	}

	@Override
	public void onStop() {
		// The view is destroyed before the superclass stop runs.
		getView().destroy();

		super.onStop();
	}

	protected Modality getDialogStageModality() {
		return Modality.NONE;
	}

	protected boolean isPseudoSingleton() {
		return true;
	}

	public void cancel() {
		// Closes the dialog without sending anything; any edits in the view are discarded.
		dismiss();
	}

	public void submitOrder(final TransactionTypeProxy submittedTransactionType) {
		// Converts by constant name, so each TransactionType constant must have a
		// TransactionTypeProxy constant of the same name, or valueOf throws
		// IllegalArgumentException. A null stays null, so a null instruction type differs from any
		// chosen type and triggers the prompt.
		final TransactionTypeProxy instructionTransactionType = transactionType == null ? null : TransactionTypeProxy.valueOf(transactionType.name());
		// Enum constants are singletons, so reference comparison is enough here.
		if (instructionTransactionType != submittedTransactionType) {
			final String message = String.format("Are you sure you want to swap the order from a %s to a %s ?",
					EnumUtil.getNameAsCamelCase(instructionTransactionType),
					EnumUtil.getNameAsCamelCase(submittedTransactionType));

			// Only the Ok button goes on to submit, passing along the type the user chose.
			final ButtonDescriptor okButton = ButtonDescriptor.newBuilder("Ok").defaultButton().eventHandler(new EventHandler<ActionEvent>() {
				@Override
				public void handle(final ActionEvent actionEvent) {
					submitOrderConfirmed(submittedTransactionType);
				}
			}).build();

			// The Cancel handler does nothing, so declining the prompt leaves the order untouched
			// and the buttons enabled.
			final ButtonDescriptor cancelButton = ButtonDescriptor.newBuilder("Cancel").eventHandler(new EventHandler<ActionEvent>() {
				@Override
				public void handle(final ActionEvent actionEvent) {
				}
			}).build();
			messageBox.showMessage(getView().asNode(), "Transaction Type Override", message, true, okButton, cancelButton);
		} else {
			submitOrderConfirmed(submittedTransactionType);
		}
	}

	/**
	 * The parameter hides the transactionType field. The submitted type is the one sent, not the
	 * type stored in doStart.
	 */
	private void submitOrderConfirmed(final TransactionTypeProxy transactionType) {
		final TMCSubmitOrderPadView view = getView();
		final ButtonState buttonState = view.getButtonState();
		// Disabled before the request is fired to block repeat submissions. finallyHandler
		// restores them once a result or failure arrives.
		buttonState.disable();
		final Runnable finallyHandler = new Runnable() {
			@Override
			public void run() {
				buttonState.restore();
			}
		};

		// Closing the dialog is left to tradingResultHelper, which decides when the success
		// handler runs.
		final Runnable successHandler = new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		};

		// These values are fixed rather than read from the view: no expiry date here, and below,
		// no displayed quantity, minimum execution quantity or strategy, false flags and an empty
		// attribute list.
		final Date expiryDate = null;
		// The three numeric fields are parsed from the view's text. Price is parsed with a false
		// flag, while units and short sell quantity use true.
		final BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
		final BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
		final BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);
		final ClientOrderType orderType = view.getOrderType().getValue();
		final TimeValidityType timeValidityType = view.getValidity().getValue();
		final List<OrderLegProxy> legs = view.getOrderLegs();

		final BigDecimal displayedQuantity = null;
		final boolean undisclosed = false;
		final BigDecimal minimumExecutionQuantity = null;
		final boolean preferenceOnly = false;
		final boolean isMoo = false;
		final StrategyTypeProxy strategyType = null;
		final List<AttributeValueBeanProxy> attributes = Collections.emptyList();

		// Same by-name conversion as in submitOrder. A null selection is passed on as null rather
		// than converted.
		final TimeValidityTypeProxy timeValidityTypeProxy = timeValidityType == null ? null : TimeValidityTypeProxy.valueOf(timeValidityType.name());
		final ClientOrderTypeProxy orderTypeProxy = orderType == null ? null : ClientOrderTypeProxy.valueOf(orderType.name());
		// Market, currency and destination are fixed as ASX, AUD and SOR for every submit from
		// this pad.
		operatorTradingContextProvider.get()
				.submit(versionedOrderId, versionedInstructionId, expiryDate, ExchangeMarket.ASX, "AUD",
						OrderDestinationTypeProxy.SOR, orderTypeProxy, transactionType,
						price, timeValidityTypeProxy, units,
						shortSellQuantity, legs, displayedQuantity, undisclosed,
						minimumExecutionQuantity, preferenceOnly, isMoo, strategyType, attributes)
				.fire(new AbstractReceiver<TradingResultProxy>() {
					@Override
					public void onSuccess(final TradingResultProxy response) {
						// Wrapping makes the id refresh happen right after the buttons are
						// restored. It happens only if tradingResultHelper runs the finally
						// handler it is given.
						final Runnable wrappedFinallyHandler = new Runnable() {
							@Override
							public void run() {
								finallyHandler.run();
								updateVersionedIdsForTradingResult(response);
							}
						};
						tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), response, successHandler,
								wrappedFinallyHandler, Mode.OPERATOR);
					}

					@Override
					public void onFailure(final InvocationFailure failure) {
						// A failed request gives no result to handle, so the buttons are restored
						// here to let the user submit again.
						super.onFailure(failure);
						// Runs after the default failure handling. The ids are not refreshed
						// because there is no response to read them from.
						finallyHandler.run();
					}
				});
	}

	/**
	 * When the response has no instruction result, the old ids are kept, so the next submit refers
	 * to the same versions as before.
	 */
	private void updateVersionedIdsForTradingResult(final TradingResultProxy response) {
		final ReadOnlyProperty<InstructionResultProxy> instructionResultProperty = response.instructionResultProperty();
		final InstructionResultProxy instructionResult = instructionResultProperty.getValue();
		if(instructionResult != null) {
			versionedOrderId = instructionResult.orderIdProperty().getValue();
			versionedInstructionId = instructionResult.instructionIdProperty().getValue();
		}
	}

	/**
	 * Exposes the permission captured at construction for callers outside the presenter.
	 */
	public boolean canExecuteShortSells() {
		return canExecuteShortSells;
	}

}
