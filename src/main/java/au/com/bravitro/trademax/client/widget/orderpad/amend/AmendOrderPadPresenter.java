/*
 * Opens a modeless dialog that loads an existing order into editable fields and sends the edited
 * values back to the server as an amend request. doStart copies the order's properties into the
 * view and fires two asynchronous loads: order pad defaults, and cached account data for the
 * advice and compliance helpers. amendOrder reads the fields back, builds an
 * AmendOrderParametersProxy and fires it through the adviser trading context. Success dismisses
 * the dialog, and the buttons are restored on either path. The algorithm attribute values and
 * strategy type are shared by doStart, the destination parameters dialog, onDestinationChanged and
 * amendOrder.
 */
package au.com.bravitro.trademax.client.widget.orderpad.amend;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsRequestParamProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.AmendOrderParametersProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderSettlementDetailsProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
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
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.util.ClientObjectMapperUtil;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.AbstractAmendingOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.params.AlgorithmParametersPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AttributeValuesHelper;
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

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;

/**
 * Amend-specific presenter: each helper it holds is bound to one widget of its own view, so the
 * helpers share this presenter's lifetime.
 */
public class AmendOrderPadPresenter extends AbstractAmendingOrderPadPresenter<AmendOrderPadView> {

	private final OrderPadCache orderPadCache;

	private final Provider<AdviserTradingContext> adviserTradingContextProvider;

	private final TradingResultHelper tradingResultHelper;

	private final PresenterFactory presenterFactory;

	private final OrderHelper orderHelper;

	private final AdviceHelper adviceHelper;

	private final SettlementHelper settlementHelper;

	private final ComplianceHelper complianceHelper;

	private final MarketInfoHelper marketInfoHelper;

	/**
	 * Read once from the current Shiro subject in the constructor, so a permission change after
	 * the pad opens is not seen by this instance.
	 */
	private final boolean canExecuteShortSells;

	private final Provider<OrderPadContext> orderPadContextProvider;

	/**
	 * Set in doStart; amendOrder reads its versioned id, so doStart must run before amendOrder.
	 */
	private Order order;

	/**
	 * Captured at the end of doStart and passed to the advice helper when the amend is built, so
	 * advice timing counts from when the pad was filled.
	 */
	private Date startTime;

	/**
	 * Working copy of the order's algorithm attribute values. It is replaced by the parameters
	 * dialog's save callback, emptied when a destination without algo support is chosen, and sent
	 * as it stands in amendOrder.
	 */
	private List<AttributeValueBeanProxy> attributeValueBeans;

	/**
	 * Working strategy type, seeded from the order and replaced together with attributeValueBeans
	 * by the parameters dialog.
	 */
	private StrategyTypeProxy strategyType;

	@Inject
	public AmendOrderPadPresenter(AmendOrderPadView view, SceneFactory sceneFactory, final OrderPadCache orderPadCache,
			Provider<OrderPadContext> orderPadContextProvider,
			Provider<AdviserTradingContext> adviserTradingContextProvider, TradingResultHelper tradingResultHelper,
			InstrumentSubscriptionManager instrumentSubscriptionManager, PresenterFactory presenterFactory,
			MarketInfoHelperFactory marketInfoHelperFactory) {
		super(view, sceneFactory, instrumentSubscriptionManager);
		this.orderPadCache = orderPadCache;
		this.adviserTradingContextProvider = adviserTradingContextProvider;
		this.tradingResultHelper = tradingResultHelper;
		this.presenterFactory = presenterFactory;
		// Helpers are built against this view's widgets rather than shared, so their state belongs
		// to this presenter alone.
		orderHelper = new OrderHelper(view, orderPadContextProvider);
		adviceHelper = new AdviceHelper(view.getAdviceWidget(), false);
		settlementHelper = new SettlementHelper(view.getSettlementWidget());
		complianceHelper = new ComplianceHelper(view, orderPadContextProvider);
		marketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(view.getMarketInfoWidget());
		this.orderPadContextProvider = orderPadContextProvider;
		// The permission is checked here, and the view is told whether the short sell field may be
		// used.
		canExecuteShortSells = SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
		getView().setShortSellEnabled(canExecuteShortSells);
	}

	@Override
	protected void configureDialogStage(Stage stage) {
		stage.setTitle("Amend Order");
		stage.setResizable(false);
	}

	@Override
	protected void viewDidShow() {
		getView().initFocus();
	}

	@Override
	protected void doStart(Order order, Node parent, Instrument instrument) {
		this.order = order;

		// The base start runs before any field is filled, so the fields below are set on an
		// already started dialog.
		super.start(parent);

		// Fires an asynchronous defaults request; its reply updates the view whenever it arrives,
		// possibly after the fields below are set.
		updateDefaultValues(order);

		// Also asynchronous: advice and compliance data arrive later and are applied through the
		// cached loader's callback.
		configureData(order);

		AmendOrderPadView view = getView();

		AccountProxy account = order.getAccountProxy();

		orderHelper.configureAccountDetails(account);

		// The account cannot change during an amend, so compliance searches get a read-only
		// property wrapping the order's account.
		complianceHelper.configureSearches(new ReadOnlyObjectWrapper<AccountProxy>(account));

		orderHelper.configureInstrumentDetails(order);

		// Market info is bound to the order's exchange market and currency properties rather than
		// to their current values.
		marketInfoHelper.configureMarketInfo(instrument.getInstrumentId(), order.exchangeMarketProperty(),
				order.currencyCodeProperty());

		view.setDestinationAndOrderType(instrument, order.exchangeMarketProperty().getValue(), order.currencyCodeProperty()
				.getValue(), order.destinationProperty().getValue(), order.orderTypeProperty().getValue(), order
				.timeValidityTypeProperty().getValue());

		// Only BUY or SELL is selected; configureSide leaves both checks clear for any other side.
		configureSide(order.orderSideProperty().getValue());
		configurePrice(order);

		view.getUnits().setText(FormatHelper.bigDecimalToString(order.unitsProperty().getValue()));
		view.getShortSellQuantity().setText(FormatHelper.bigDecimalToString(order.shortSellQuantityProperty().getValue()));
		view.getValidity().setValue(order.timeValidityTypeProperty().getValue());
		view.getExpiryDate().dateValueProperty().set(order.expiryDateProperty().getValue());
		view.getPrice().setInstrument(instrument);

		view.getDisplayedUnits().setText(FormatHelper.bigDecimalToString(order.displayedUnitsProperty().getValue()));
		view.getUndisclosed().setSelected(order.undisclosedProperty().getValue());
		view.getMinimumExecutionQuantity().setText(
				FormatHelper.bigDecimalToString(order.minimumExecutionQuantityProperty().getValue()));
		view.getSingleFillMinimumQuantity().setSelected(order.singleFillMinimumQuantityProperty().getValue());
		view.getPreferenceOnly().setSelected(order.preferenceOnlyProperty().get());

		// The order's attribute values are converted to proxies here, and together with the
		// strategy type they form the state that amendOrder sends.
		attributeValueBeans = AttributeValuesHelper.asProxies(order.attributeValuesProperty());
		strategyType = order.strategyTypeProperty().getValue();

		settlementHelper.setOrderRegistrationDetails(order);

		// advised by TimeProviderAspect, which applies the server time offset
		startTime = new Date();
	}

	@Override
	public void onStop() {
		// The market info helper and view are torn down before the base stop runs.
		marketInfoHelper.destroy();
		getView().destroy();

		super.onStop();
	}

	/**
	 * A modeless stage, so other windows stay usable while the amend pad is open.
	 */
	protected Modality getDialogStageModality() {
		return Modality.NONE;
	}

	protected boolean isPseudoSingleton() {
		return true;
	}

	/**
	 * Dismisses without sending anything to the server.
	 */
	public void cancel() {
		dismiss();
	}

	/**
	 * Submits the amend. It returns early without disabling anything if the advice entry is
	 * invalid. Otherwise it disables the buttons, collects every field and sends one request. The
	 * buttons come back through finallyHandler or onFailure.
	 */
	public void amendOrder() {

		if (!adviceHelper.isValid()) {
			return;
		}

		final AmendOrderPadView view = getView();
		final ButtonState buttonState = view.getButtonState();
		// Disabling prevents a second submit while the request is in flight; every later path must
		// end in buttonState.restore().
		buttonState.disable();

		// callback handlers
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

		// amend order
		Date expiryDate = view.getExpiryDate().getDateValue();
		BigDecimal price = FormatHelper.toBigDecimal(view.getPrice().getText(), false);
		BigDecimal units = FormatHelper.toBigDecimal(view.getUnits().getText(), true);
		BigDecimal shortSellQuantity = FormatHelper.toBigDecimal(view.getShortSellQuantity().getText(), true);

		UserProxy takenBy = view.getTakenBy();
		// A blank taken-by selection sends a null id instead of failing.
		EntityId takenById = takenBy != null ? takenBy.entityId() : null;

		String placer = FormatHelper.nullIfEmpty(view.getPlacer().getText());
		OrderDestinationTypeProxy destination = view.getOrderDestination().getValue();
		// The market and currency come from the view, so any change the user made there is what
		// gets sent.
		ExchangeMarket exchangeMarket = getView().getExchangeMarket().getValue();
		String currencyCode = getView().getCurrencyCode().getValue();
		Order.ClientOrderType orderType = view.getOrderType().getValue();
		Order.TimeValidityType timeValidityType = view.getValidity().getValue();
		Date placedTimestamp = view.getPlacedDateTime().getDateValue();
		String opInstruction = FormatHelper.nullIfEmpty(view.getOpInstruction().getText());
		OrderMethodTypeProxy orderMethod = view.getOrderMethod().getValue();
		// Advice is created from the startTime recorded in doStart.
		AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
		OrderSettlementDetailsProxy orderRegistrationDetails = settlementHelper.getOrderRegistrationDetails();
		BigDecimal displayedQuantity = FormatHelper.toBigDecimal(view.getDisplayedUnits().getText(), true);
		boolean undisclosed = view.getUndisclosed().isSelected();
		BigDecimal minimumExecutionQuantity = FormatHelper
				.toBigDecimal(view.getMinimumExecutionQuantity().getText(), true);
		boolean singleFillMinimumQuantity = view.getSingleFillMinimumQuantity().isSelected();
		boolean preferenceOnly = view.getPreferenceOnly().isSelected();

		AmendOrderParametersProxy params = EntityProxy.createProxy(AmendOrderParametersProxy.class);
		// The versioned id ties the request to the order version that was loaded into the pad.
		params.setOrderId(order.getVersionedEntityId());
		params.setTakenById(takenById);
		params.setOrderPlacer(placer);
		params.setExpiryDate(expiryDate);
		params.setExchangeMarket(exchangeMarket);
		params.setCurrencyCode(currencyCode);
		params.setOrderDestination(destination);
		// Client and proxy order types are matched by enum constant name, so a constant named X
		// maps to ClientOrderTypeProxy.X. valueOf throws IllegalArgumentException if no proxy
		// constant has that name. A null type leaves the parameter unset.
		if (orderType != null) {
			ClientOrderTypeProxy orderTypeProxy = ClientOrderTypeProxy.valueOf(orderType.name());
			params.setClientOrderType(orderTypeProxy);
		}
		// TODO: What should we set this to?
		params.setTransactionType(null);
		params.setPrice(price);
		// Validity is mapped the same way, by constant name, and is left unset when null.
		if (timeValidityType != null) {
			TimeValidityTypeProxy timeValidityTypeProxy = TimeValidityTypeProxy.valueOf(timeValidityType.name());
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
		params.setSettlementDetails(orderRegistrationDetails);
		// Strategy and attribute values are whatever the parameters dialog or the destination
		// change last left.
		params.setStrategyType(strategyType);
		params.setAttributeValues(attributeValueBeans);

		// execute!
		adviserTradingContextProvider.get().amendOrder(params)
				.fire(new AbstractReceiver<TradingResultProxy>(getView().asNode()) {
					@Override
					public void onSuccess(TradingResultProxy response) {
						// The result helper decides from the response whether to run
						// successHandler, which dismisses the pad, and it is given finallyHandler
						// to restore the buttons.
						tradingResultHelper.handleInstructionExecuteResult(getView().asNode(), response, successHandler,
								finallyHandler, TradingResultHelper.Mode.ADVISER);
					}

					@Override
					public void onFailure(InvocationFailure failure) {
						// The base receiver reports the failure first, then the buttons are
						// re-enabled so the user can try again.
						super.onFailure(failure);
						buttonState.restore();
					}
				});
	}

	/**
	 * Builds a defaults request from the order's side, account id and legs, and from the view's
	 * exchange market, order type and destination. It then applies the reply to the view. A null
	 * reply changes nothing.
	 */
	private void updateDefaultValues(Order order) {

		Order.SideType orderSide = order.orderSideProperty().getValue();
		// The client side enum is mapped to its proxy form because the request carries proxy
		// types.
		SideTypeProxy side = ClientObjectMapperUtil.mapClientOrderSideTypeProxy(orderSide);
		AccountIdProxy accountId = order.getAccountIdProxy();

		OrderPadDefaultsRequestParamProxy requestParam = EntityProxy.createProxy(OrderPadDefaultsRequestParamProxy.class);
		requestParam.exchangeMarketProperty().setValue(getView().getExchangeMarket().getValue());
		requestParam.accountIdProperty().setValue(accountId);
		requestParam.legsProperty().setValue(OrderLegsUtil.convertListToProxies(order.getLegs()));
		requestParam.sideProperty().setValue(side);
        requestParam.orderTypeProperty().setValue(ClientObjectMapperUtil.mapClientOrderTypeProxy(getView().getOrderType().getValue()));
        requestParam.orderDestinationTypeProperty().setValue(getView().getOrderDestination().getValue());
        orderPadContextProvider.get().getDefaults(requestParam).fire(new AbstractReceiver<OrderPadDefaultsProxy>() {
			@Override
			public void onSuccess(OrderPadDefaultsProxy defaults) {
				if (defaults != null) {
					getView().updateDefaults(defaults);
				}
			}
		});
	}

	/**
	 * Order types that cannot carry a limit price show the price of the first on-market child
	 * market order. If none is on market, the field is blank. For example, market orders [off
	 * market at 1.10, on at 1.25, on at 1.30] show 1.25. Other types show the order's own price.
	 */
	private void configurePrice(Order order) {

        AmendOrderPadView view = getView();

        // Assumes the order type is non-null; a null value would throw here.
        if (!order.orderTypeProperty().getValue().canHaveLimitPrice()) {

            boolean found = false;

            for (MarketOrder marketOrder : order.marketOrdersProperty()) {
                if (marketOrder.isOnMarket()) {
                    view.getPrice().setText(FormatHelper.bigDecimalToString(marketOrder.priceProperty().getValue()));
                    found = true;
                    break;
                }
            }

            if (!found) {
                view.getPrice().setText("");
            }

        } else {
            view.getPrice().setText(FormatHelper.bigDecimalToString(order.priceProperty().getValue()));
        }
    }

    private void configureSide(Order.SideType side) {

        // A null side throws NullPointerException from the switch. Values other than BUY and SELL
        // fall through and select nothing.
        switch (side) {
            case BUY: {
                getView().getBuyCheck().setSelected(true);
                break;
            }
            case SELL: {
                getView().getSellCheck().setSelected(true);
                break;
            }
        }
    }

	private void configureData(final Order order) {

		// Data is loaded by the order's account id. The compliance helper also gets the order, so
		// its checks can use the order's details.
		orderPadCache.loadData(order.getAccountIdProxy(), new AbstractReceiver<OrderPadData>() {
			@Override
			public void onSuccess(OrderPadData response) {
				adviceHelper.configureData(response);
				complianceHelper.configureData(response, order);
			}
		});
	}

	public boolean canExecuteShortSells() {
		return canExecuteShortSells;
	}

	/**
	 * When the new destination cannot run algorithms, the attribute values are emptied so
	 * amendOrder does not send them. The strategy type is kept.
	 */
	public void onDestinationChanged(OrderDestinationTypeProxy orderDestinationType) {
		if (!OrderDestinationTypeProxy.supportsAlgos(orderDestinationType)) {
			attributeValueBeans = Collections.emptyList();
		}
	}

	/**
	 * Opens the algorithm parameters dialog for the selected destination, seeded with the current
	 * strategy and attribute values. Saving replaces both fields, and amendOrder sends them later;
	 * closing without saving leaves them as they were.
	 */
	public void showDestinationParameters() {
		OrderDestinationTypeProxy algoType = getView().getOrderDestination().getSelectionModel().getSelectedItem();
		AlgorithmParametersPresenter.OnSaveCallback saveCallback = new AlgorithmParametersPresenter.OnSaveCallback() {
			@Override
			public void onSave(StrategyTypeProxy newStrategyType, List<AttributeValueBeanProxy> newBeans) {
				attributeValueBeans = newBeans;
				strategyType = newStrategyType;
			}
		};
		AlgorithmParametersPresenter presenter = presenterFactory.getAlgorithmParametersPresenter(algoType, true,
				strategyType, attributeValueBeans, saveCallback);
		presenter.start(getView().asNode());
	}

}
