/*
 * Runs a non-modal "Submit Line" dialog in which an operator submits a working order line. doStart
 * copies the order into the view and wires the account, compliance and market-info helpers. It
 * also starts three asynchronous loads: order pad defaults, compliance data and the order's audit
 * events. submitOrder reads the edited view back into a WorkingOrderSubmitParametersProxy and
 * sends it through the adviser trading context. The strategy type and algorithm attribute values
 * live in fields. They are seeded from the order, replaced by the algorithm parameters dialog,
 * cleared when a destination without algo support is picked, and sent with the submit. doStart
 * must run before submitOrder, because submitOrder reads the order stored there.
 */
package au.com.bravitro.trademax.client.widget.orderpad.operator.working.submit;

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
import au.com.bravitro.trademax.client.domain.trading.WorkingOrderSubmitParametersProxy;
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
import au.com.bravitro.trademax.client.orders.Order;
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

public class OperatorWorkingSubmitOrderPadPresenter extends
		AbstractAmendingOrderPadPresenter<OperatorWorkingSubmitOrderPadView> {
	private final OrderPadCache orderPadCache;
	private final Provider<AdviserTradingContext> adviserTradingContextProvider;
	private final Provider<ClientContext> clientContextProvider;
	private final TradingResultHelper tradingResultHelper;
	private final PresenterFactory presenterFactory;
	private final OrderHelper orderHelper;
	private final OperatorComplianceHelper complianceHelper;
	private final MarketInfoHelper marketInfoHelper;
	/**
	 * Read once from the current Shiro subject during construction, so a permission change after
	 * the dialog is created is not picked up.
	 */
	private final boolean canExecuteShortSells;
	private final Provider<OrderPadContext> orderPadContextProvider;

	/**
	 * Set by doStart; submitOrder calls order.getVersionedEntityId(), so calling it before doStart
	 * throws a NullPointerException.
	 */
	private Order order;

	/**
	 * Seeded from the order's attribute values in doStart and overwritten by a save in the
	 * algorithm parameters dialog. onDestinationChanged empties it when the destination does not
	 * support algos. It is sent unchanged as the submit's attribute values.
	 */
	private List<AttributeValueBeanProxy> attributeValueBeans;
	private StrategyTypeProxy strategyType;

	@Inject
	public OperatorWorkingSubmitOrderPadPresenter(
			OperatorWorkingSubmitOrderPadView view,
			SceneFactory sceneFactory,
			OrderPadCache orderPadCache,
			Provider<OrderPadContext> orderPadContextProvider,
			Provider<AdviserTradingContext> adviserTradingContextProvider,
			Provider<ClientContext> clientContextProvider,
			TradingResultHelper tradingResultHelper,
			InstrumentSubscriptionManager instrumentSubscriptionManager,
			PresenterFactory presenterFactory,
			MarketInfoHelperFactory marketInfoHelperFactory) {
		super(view, sceneFactory, instrumentSubscriptionManager);
		this.orderPadCache = orderPadCache;

		this.adviserTradingContextProvider = adviserTradingContextProvider;
		this.clientContextProvider = clientContextProvider;
		this.tradingResultHelper = tradingResultHelper;
		this.presenterFactory = presenterFactory;
		// Both helpers are built on this view and share the same OrderPadContext provider that
		// updateDefaultValues uses.
		this.orderHelper = new OrderHelper(view, orderPadContextProvider);
		this.complianceHelper = new OperatorComplianceHelper(view,
				orderPadContextProvider);
		this.marketInfoHelper = marketInfoHelperFactory
				.getMarketInfoHelper(view.getMarketInfoWidget());
		this.orderPadContextProvider = orderPadContextProvider;

		this.canExecuteShortSells = SecurityUtils.getSubject()
				.isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
		// The view's short sell control is enabled or disabled once, here, to match the
		// permission.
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

	@Span
	@Override
	protected void doStart(Order order, Node parent, Instrument instrument) {
		this.order = order;

		super.start(parent);

		// The defaults request reads exchange market, order type and destination from the view as
		// it stands at this point, before setDestinationAndOrderType below fills them from the
		// order.
		updateDefaultValues(order);
		// Both loads are asynchronous, so their results reach the view after doStart has returned.
		configureData(order);
		OperatorWorkingSubmitOrderPadView view = getView();

		AccountProxy account = order.getAccountProxy();
		orderHelper.configureAccountDetails(account);
		// The account is wrapped in a read-only observable to fit the helper's ObservableValue
		// parameter; the wrapped value never changes afterwards.
		complianceHelper.configureSearches((ObservableValue) new ReadOnlyObjectWrapper(
				account));
		orderHelper.configureInstrumentDetails(order);
		marketInfoHelper.configureMarketInfo(instrument.getInstrumentId(),
				order.exchangeMarketProperty().getValue(),
				order.currencyCodeProperty().get());
		// Only BUY and SELL tick a check box; any other side leaves both unticked.
		configureSide(order.orderSideProperty().getValue());
		view.setPlacer(order
				.currentInstructionProperty().getValue().placerProperty()
				.getValue());
		view.setDestinationAndOrderType(instrument,
				order.destinationProperty()
						.getValue(),
				order.exchangeMarketProperty().getValue(),
				order.currencyCodeProperty().get(),
				order.orderTypeProperty().getValue(),
				order.timeValidityTypeProperty()
						.getValue());
		view.getExpiryDate().dateValueProperty()
				.set(order.expiryDateProperty().getValue());
		view.getOperatorInstructions().setText(
				order.currentInstructionProperty()
						.getValue().operatorInstructionsProperty().getValue());
		view.getUnits().setText(
				FormatHelper.bigDecimalToString(order
						.getUnitsRemainingForSubmit()));
		// Without the short sell permission the field is given null text, and submitOrder parses
		// whatever text the field then holds.
		view.getShortSellQuantity()
				.setText(
						canExecuteShortSells ? FormatHelper
								.bigDecimalToString(order
										.getShortSellQuantityRemainingForSubmit())
								: null);
		view.getPrice().setText(
				FormatHelper.bigDecimalToString(order
						.priceProperty().getValue()));
		view.getPrice().setInstrument(instrument);
		view.getDisplayedUnits().setText(
				FormatHelper.bigDecimalToString(order
						.displayedUnitsProperty().getValue()));
		view.getUndisclosed().setSelected(
				order.undisclosedProperty().getValue());
		view.getMinimumExecutionQuantity().setText(
				FormatHelper.bigDecimalToString(order
						.minimumExecutionQuantityProperty().getValue()));
		view.getSingleFillMinimumQuantity().setSelected(
				order.singleFillMinimumQuantityProperty().getValue());
		view.getPreferenceOnly()
				.setSelected(order.preferenceOnlyProperty().get());
		// Captured from the order so that submitOrder and the algorithm parameters dialog start
		// from the order's current strategy and values.
		this.strategyType = order.strategyTypeProperty()
				.getValue();
		this.attributeValueBeans = AttributeValuesHelper.asProxies(order
				.attributeValuesProperty());
	}

	@Span
	@Override
	public void start(Node parent) {
		super.start(parent);
	}

	/**
	 * The market info helper and the view are torn down before the superclass stops.
	 */
	@Override
	public void onStop() {
		marketInfoHelper.destroy();
		getView().destroy();
		super.onStop();
	}

	@Override
	protected Modality getDialogStageModality() {
		return Modality.NONE;
	}

	@Override
	protected boolean isPseudoSingleton() {
		return true;
	}

	public void cancel() {
		dismiss();
	}

	/**
	 * The buttons are disabled for the whole round trip so the line cannot be submitted twice.
	 * They are restored by the finally handler after a result, or in onFailure.
	 */
	public void submitOrder() {
		OperatorWorkingSubmitOrderPadView view = getView();
		final ButtonState buttonState = view.getButtonState();
		buttonState.disable();

		// Handed to the trading result helper, which decides when to run it; the success handler
		// closes the dialog.
		Runnable finallyHandler = new Runnable() {
			@Override
			public void run() {
				buttonState.restore();
			}
		};

		Runnable successHandler = new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		};

		Date expiryDate = view.getExpiryDate().getDateValue();
		BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(),
				false);
		BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(),
				true);
		BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view
				.getShortSellQuantity().getText(), true);
		// Taken-by, operator instruction and advice stay null and are sent as null; transaction
		// type and legs are also set to null explicitly below.
		EntityId<UserProxy> takenById = null;
		String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
		Order.TimeValidityType timeValidityType = view
				.getValidity().getValue();
		Date placedTimestamp = view.getPlacedDateTime().getDateValue();
		String opInstruction = null;
		OrderMethodTypeProxy orderMethod = view
				.getOrderMethod().getValue();
		OrderDestinationTypeProxy destination = view
				.getOrderDestination().getValue();
		ExchangeMarket exchangeMarket = getView()
				.getExchangeMarket().getValue();
		String currencyCode = getView().getCurrencyCode().getValue();
		Order.ClientOrderType orderType = view
				.getOrderType().getValue();
		AdviceBeanProxy advice = null;
		BigDecimal displayedQuantity = FormatHelper.toBigDecimal(
				view.getDisplayedUnits().getText(), true);
		boolean undisclosed = view.getUndisclosed().isSelected();
		BigDecimal minimumExecutionQuantity = FormatHelper.toBigDecimal(view
				.getMinimumExecutionQuantity().getText(), true);
		boolean singleFillMinimumQuantity = view.getSingleFillMinimumQuantity()
				.isSelected();
		boolean preferenceOnly = view.getPreferenceOnly().isSelected();

		WorkingOrderSubmitParametersProxy params = EntityProxy
				.createProxy(WorkingOrderSubmitParametersProxy.class);
		params.setOrderId(order.getVersionedEntityId());
		params.setTakenById(takenById);
		params.setOrderPlacer(placer);
		params.setExpiryDate(expiryDate);
		params.setExchangeMarket(exchangeMarket);
		params.setCurrencyCode(currencyCode);
		params.setOrderDestination(destination);
		// Converted by constant name, e.g. LIMIT becomes ClientOrderTypeProxy.valueOf("LIMIT"). A
		// name missing from the proxy enum throws IllegalArgumentException, and a null order type
		// leaves the field unset.
		if (orderType != null) {
			ClientOrderTypeProxy orderTypeProxy = ClientOrderTypeProxy
					.valueOf(orderType.name());
			params.setClientOrderType(orderTypeProxy);
		}
		params.setTransactionType(null);
		params.setPrice(price);
		// Same name-based conversion as the order type; a null validity leaves the field unset.
		if (timeValidityType != null) {
			TimeValidityTypeProxy timeValidityTypeProxy = TimeValidityTypeProxy
					.valueOf(timeValidityType.name());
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

		// Taken from the fields, not the view, so they reflect the last algorithm dialog save or
		// destination-driven clear.
		params.setStrategyType(strategyType);
		params.setAttributeValues(attributeValueBeans);

		// On success, the result is passed to the helper in ADVISER mode together with the dismiss
		// and restore handlers. On failure, the receiver's default handling runs first and then
		// the buttons are re-enabled.
		adviserTradingContextProvider.get().workingSubmitOrderV2(params)
				.fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {
					@Override
					public void onSuccess(TradingResultProxy response) {
						tradingResultHelper.handleInstructionExecuteResult(
								getView().asNode(), response, successHandler,
								finallyHandler, TradingResultHelper.Mode.ADVISER);
					}
					@Override
					public void onFailure(InvocationFailure failure) {
						super.onFailure(failure);
						buttonState.restore();
					}
				});
	}

	/**
	 * Builds a defaults request from the order's side, account and legs plus the view's exchange
	 * market, order type and destination. A null side stays null instead of being mapped. A null
	 * defaults response leaves the view unchanged.
	 */
	private void updateDefaultValues(final Order order) {
		Order.SideType orderSide = order.orderSideProperty()
				.getValue();
		SideTypeProxy side = orderSide == null ? null
				: ClientObjectMapperUtil.mapClientOrderSideTypeProxy(orderSide);

		final AccountIdProxy accountId = order.getAccountIdProxy();

		final OrderPadDefaultsRequestParamProxy requestParam = EntityProxy
				.createProxy(OrderPadDefaultsRequestParamProxy.class);
		requestParam.exchangeMarketProperty().setValue(
				getView().getExchangeMarket().getValue());
		requestParam.accountIdProperty().setValue(accountId);
		requestParam.legsProperty().setValue(
				OrderLegsUtil.convertListToProxies(order.getLegs()));
		requestParam.sideProperty().setValue(side);
		requestParam.orderTypeProperty().setValue(
				ClientObjectMapperUtil
						.mapClientOrderTypeProxy(getView()
								.getOrderType().getValue()));
		requestParam.orderDestinationTypeProperty().setValue(
				getView().getOrderDestination()
						.getValue());

		orderPadContextProvider.get().getDefaults(requestParam)
				.fire(new AbstractReceiver<OrderPadDefaultsProxy>() {
					@Override
					public void onSuccess(OrderPadDefaultsProxy defaults) {
						if (defaults != null) {
							getView().updateDefaults(defaults);
						}
					}
				});
	}

	/**
	 * Puts the order's side into the view's buy or sell check box.
	 */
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

	/**
	 * Two independent asynchronous loads with no ordering between them. The cached pad data feeds
	 * the compliance helper, and the audit events fill the instruction widget.
	 */
	private void configureData(final Order order) {
		orderPadCache.loadData(order.getAccountIdProxy(),
				new AbstractReceiver<OrderPadData>() {
					@Override
					public void onSuccess(OrderPadData response) {
						complianceHelper.configureData(response, order);
					}
				});

		clientContextProvider.get().getOrderAuditEvent(order.getId())
				.fire(new AbstractReceiver<List<OrderAuditEventProxy>>() {
					@Override
					public void onSuccess(List<OrderAuditEventProxy> response) {
						getView().getInstructionWidget().setEvents(response);
					}
				});
	}

	/**
	 * Exposes the permission captured at construction, so the view can consult it.
	 */
	public boolean canExecuteShortSells() {
		return canExecuteShortSells;
	}

	/**
	 * Only the attribute values are cleared; strategyType keeps its old value even when the new
	 * destination has no algo support.
	 */
	public void onDestinationChanged(OrderDestinationTypeProxy destination) {
		if (!OrderDestinationTypeProxy.supportsAlgos(destination)) {
			attributeValueBeans = Collections.emptyList();
		}
	}

	/**
	 * Opens the algorithm parameters dialog for the destination currently selected in the view,
	 * seeded with the stored strategy and attribute values. Only a save replaces those fields, and
	 * both are replaced together; closing without saving leaves them as they were.
	 */
	public void showDestinationParameters() {
		OrderDestinationTypeProxy orderDestination = getView()
				.getOrderDestination().getSelectionModel().getSelectedItem();

		presenterFactory
				.getAlgorithmParametersPresenter(orderDestination, true,
						strategyType, attributeValueBeans,
						new AlgorithmParametersPresenter.OnSaveCallback() {
							@Override
							public void onSave(StrategyTypeProxy strategy,
									List<AttributeValueBeanProxy> valueBeans) {
								attributeValueBeans = valueBeans;
								strategyType = strategy;
							}
						}).start(getView().asNode());
	}
}
