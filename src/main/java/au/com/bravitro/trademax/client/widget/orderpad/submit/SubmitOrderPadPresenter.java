/*
 * Shows an order pad dialog that lets an operator submit an existing order instruction. It
 * pre-fills its fields from the order itself for a NEW instruction, or from the current
 * instruction for the amend and working kinds, then reads them back in submitOrder and sends a
 * submit request through the operator trading context. doStart captures the order's versioned
 * order and instruction ids for that request, and each successful result may replace them, so a
 * later submit from this presenter carries the newest versions. Strategy type and attribute values
 * are captured at start, can be replaced by the algorithm parameters dialog or cleared on a
 * destination change, and go out with the submit. The submit buttons stay disabled from the click
 * until the request fails or its result has been handled.
 */
package au.com.bravitro.trademax.client.widget.orderpad.submit;

import static au.com.bravitro.trademax.client.util.ClientObjectMapperUtil.mapClientOrderSideTypeProxy;
import static au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper.bigDecimalToString;
import static au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper.toBigDecimal;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsRequestParamProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.InstructionResultProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderProxy;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.MarketInfoHelperFactory;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.Order.SideType;
import au.com.bravitro.trademax.client.orders.OrderInstruction;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.OperatorTradingContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.util.ClientObjectMapperUtil;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.AbstractAmendingOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.params.AlgorithmParametersPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AttributeValuesHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoHelper;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.dionglobal.trademax.shared.VersionedEntityId;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.shiro.SecurityUtils;

public class SubmitOrderPadPresenter extends AbstractAmendingOrderPadPresenter<SubmitOrderPadView> {
    private final Provider<OperatorTradingContext> operatorTradingContextProvider;
    private final TradingResultHelper tradingResultHelper;
    private final PresenterFactory presenterFactory;
    private final OrderHelper orderHelper;
    private final MarketInfoHelper marketInfoHelper;
    /**
     * Fixed at construction from the current Shiro subject's permission and never re-read, so a
     * permission change while the pad is open has no effect here.
     */
    private final boolean canExecuteShortSells;

    private final Provider<OrderPadContext> orderPadContextProvider;
    /**
     * Set in doStart and replaced in updateVersionedIdsForTradingResult; submitOrder sends both
     * ids with every request.
     */
    private VersionedEntityId<OrderInstructionProxy> versionedInstructionId;
    private VersionedEntityId<OrderProxy> versionedOrderId;
    /**
     * Algorithm attribute values sent with the submit: taken from the order or instruction in
     * doStart, replaced by the parameters dialog's save callback, and emptied when a destination
     * without algo support is chosen.
     */
    private List<AttributeValueBeanProxy> attributeValueBeans;
    private StrategyTypeProxy strategyType;

    @Inject
    public SubmitOrderPadPresenter(SubmitOrderPadView view, SceneFactory sceneFactory,
                                   Provider<OrderPadContext> orderPadContextProvider,
                                   Provider<OperatorTradingContext> operatorTradingContextProvider,
                                   TradingResultHelper tradingResultHelper,
                                   InstrumentSubscriptionManager instrumentSubscriptionManager,
                                   PresenterFactory presenterFactory,
                                   MarketInfoHelperFactory marketInfoHelperFactory) {
        super(view, sceneFactory, instrumentSubscriptionManager);
        this.operatorTradingContextProvider = operatorTradingContextProvider;
        this.tradingResultHelper = tradingResultHelper;
        this.presenterFactory = presenterFactory;
        // Built here rather than injected because it needs this presenter's view together with the
        // order pad context provider.
        this.orderHelper = new OrderHelper(view, orderPadContextProvider);
        this.marketInfoHelper = marketInfoHelperFactory.getMarketInfoHelper(view.getMarketInfoWidget());
        this.orderPadContextProvider = orderPadContextProvider;
        this.canExecuteShortSells = SecurityUtils.getSubject()
                .isPermitted(ClientPermission.TRADE_EXECUTE_SHORT_SELLS);
        // Keeps the short-sell control in step with the permission; doStart also blanks the
        // short-sell text when the permission is missing.
        view.setShortSellEnabled(canExecuteShortSells);
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Submit Order");
        stage.setResizable(false);
    }

    @Override
    protected void viewDidShow() {
        getView().initFocus();
    }

    @Override
    @Span
    public void start(Node parent) {
        super.start(parent);
    }

    @Override
    @Span
    protected void doStart(Order order, Node parent, Instrument instrument) {
        // The ids must be captured before anything else runs, because submitOrder reads these
        // fields instead of going back to the order.
        versionedInstructionId = order.getCurrentInstructionVersionedEntityId(); // save for later use in submitOrder()
        versionedOrderId = order.getVersionedEntityId(); // for version update
        super.start(parent);
        // updateDefaultValues reads exchange market, order type and destination from the view, so
        // it sees the values the view holds before setDestinationAndOrderType below. The defaults
        // it asks for are applied later, in the request's success callback.
        updateDefaultValues(order); // will re-configure the view
        SubmitOrderPadView view = getView();
        AccountProxy account = order.getAccountProxy();
        orderHelper.configureAccountDetails(account);
        orderHelper.configureInstrumentDetails(order);

        // Links the market info widget to the instrument and to the order's exchange market and
        // currency properties; onStop destroys the helper to end this link.
        marketInfoHelper.configureMarketInfo(instrument.getInstrumentId(), order.exchangeMarketProperty(),
                (ObservableValue) order.currencyCodeProperty());
        OrderInstruction currentInstruction = order.currentInstructionProperty().getValue();
        // Chooses where the field values come from: a NEW instruction uses the order-level
        // properties, while AMEND, WORKING_SUBMIT and WORKING_AMEND_LINE use the current
        // instruction's values. Any other instruction type throws IllegalStateException, so the
        // pad cannot be started for it.
        switch (currentInstruction.instructionTypeProperty().getValue()) {
            case NEW:
                view.setDestinationAndOrderType(instrument,
                        order.destinationProperty().getValue(),
                        order.exchangeMarketProperty().getValue(),
                        order.currencyCodeProperty().getValue(),
                        order.orderTypeProperty().getValue(),
                        order.timeValidityTypeProperty().getValue());
                view.getUnits().setText(bigDecimalToString(order.unitsProperty().getValue()));
                // Without the short-sell permission the field text is set to null rather than
                // showing the order's short-sell quantity.
                view.getShortSellQuantity().setText(
                        canExecuteShortSells ?
                                bigDecimalToString(order.shortSellQuantityProperty().getValue()) : null);
                // For NEW, configurePrice may fall back to an on-market price when the order type
                // takes no limit price. The AMEND-style branch below only sets the price when a
                // limit price is allowed and otherwise leaves the field as it was.
                configurePrice(order);
                view.getExpiryDate().dateValueProperty().set(order.expiryDateProperty().getValue());
                view.getDisplayedUnits().setText(bigDecimalToString(order.displayedUnitsProperty().getValue()));
                view.getUndisclosed().setSelected(order.undisclosedProperty().getValue());
                view.getMinimumExecutionQuantity().setText(bigDecimalToString(
                        order.minimumExecutionQuantityProperty().getValue()));
                view.getSingleFillMinimumQuantity().setSelected(order.singleFillMinimumQuantityProperty().getValue());
                view.getPreferenceOnly().setSelected(order.preferenceOnlyProperty().get());
                // Captured as proxies so they can be passed back unchanged with the submit unless
                // the parameters dialog or a destination change replaces them.
                attributeValueBeans = AttributeValuesHelper.asProxies(order.attributeValuesProperty());
                strategyType = order.strategyTypeProperty().getValue();

                break;
            case AMEND:
            case WORKING_SUBMIT:
            case WORKING_AMEND_LINE:
                view.setDestinationAndOrderType(instrument,
                        currentInstruction.getOrderDestination(),
                        currentInstruction.getExchangeMarket(),
                        currentInstruction.getCurrencyCode(),
                        currentInstruction.orderTypeProperty().getValue(),
                        currentInstruction.timeValidityTypeProperty().getValue());
                view.getUnits().setText(bigDecimalToString(currentInstruction.unitsProperty().getValue()));
                if (currentInstruction.orderTypeProperty().getValue().canHaveLimitPrice()) {
                    view.getPrice().setText(bigDecimalToString(currentInstruction.priceProperty().getValue()));
                }
                view.getExpiryDate().dateValueProperty().set(currentInstruction.expiryDateProperty().getValue());
                view.getShortSellQuantity().setText(
                        canExecuteShortSells ?
                                bigDecimalToString(currentInstruction.shortSellQuantityProperty().getValue())
                                : null);
                view.getDisplayedUnits().setText(bigDecimalToString(currentInstruction.displayedUnitsProperty().getValue()));
                view.getUndisclosed().setSelected(currentInstruction.undisclosedProperty().getValue());
                view.getMinimumExecutionQuantity().setText(bigDecimalToString(
                        currentInstruction.minimumExecutionQuantityProperty().getValue()));
                view.getSingleFillMinimumQuantity().setSelected(
                        currentInstruction.singleFillMinimumQuantityProperty().getValue());
                view.getPreferenceOnly().setSelected(currentInstruction.preferenceOnlyProperty().get());
                attributeValueBeans = AttributeValuesHelper.asProxies(currentInstruction.attributeValuesProperty());
                strategyType = currentInstruction.strategyTypeProperty().getValue();
                break;
            default:
                throw new IllegalStateException("Submit not supported for this instruction type");
        }

        // The side is set once after the switch because both branches read it from the order.
        configureSide(order.orderSideProperty().getValue());


        view.getOpInstruction().setText(currentInstruction.operatorInstructionsProperty().get());

        // Passes the instrument to the price field after its text has been filled in.
        view.getPrice().setInstrument(instrument);
    }

    @Override
    public void onStop() {
        // The market info helper is torn down before the base class stops.
        marketInfoHelper.destroy();
        super.onStop();
    }


    /**
     * A non-modal stage, so other windows stay usable while the pad is open.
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
     * Reads every field from the view at the moment of the click and fires one submit request.
     * Buttons are disabled until the failure handler or the result helper restores them. On
     * success the result helper decides whether to dismiss the dialog.
     */
    public void submitOrder() {
        final SubmitOrderPadView view = getView();
        final ButtonState buttonState = view.getButtonState();
        // disabled until the result has been handled
        buttonState.disable();
        // Restores the buttons. It runs from onFailure, or from the wrapped handler once the
        // trading result has been handled.
        Runnable finallyHandler = new Runnable() {
            @Override
            public void run() {
                buttonState.restore();
            }
        };
        // Handed to the result helper, which decides when it runs; when it does, it closes the
        // dialog.
        Runnable successHandler = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };

        Date expiryDate = view.getExpiryDate().getDateValue();
        // Parsing goes through toBigDecimal. The price call passes false as the flag, while the
        // quantity fields below pass true.
        BigDecimal price = toBigDecimal(view.getPrice().getText(), false);
        BigDecimal units = toBigDecimal(view.getUnits().getText(), true);
        BigDecimal shortSellQuantity = toBigDecimal(view.getShortSellQuantity().getText(), true);
        OrderDestinationTypeProxy destination = view.getOrderDestination().getValue();
        ExchangeMarket exchangeMarket = getView().getExchangeMarket().getValue();
        String currencyCode = getView().getCurrencyCode().getValue();
        Order.ClientOrderType orderType = view.getOrderType().getValue();
        Order.TimeValidityType timeValidityType = view.getValidity().getValue();
        BigDecimal displayedQuantity = toBigDecimal(view.getDisplayedUnits().getText(), true);
        boolean undisclosed = view.getUndisclosed().isSelected();
        BigDecimal minimumExecutionQuantity = toBigDecimal(view.getMinimumExecutionQuantity().getText(), true);
        boolean singleFillMinimumQuantity = view.getSingleFillMinimumQuantity().isSelected();
        boolean preferenceOnly = view.getPreferenceOnly().isSelected();

        // Map client side enums to proxies
        TimeValidityTypeProxy timeValidityTypeProxy = (timeValidityType == null) ? null :
                TimeValidityTypeProxy.valueOf(timeValidityType.name());
        ClientOrderTypeProxy orderTypeProxy = (orderType == null) ? null :
                ClientOrderTypeProxy.valueOf(orderType.name());
        // Arguments are positional. strategyType and attributeValueBeans are the values captured
        // in doStart or last changed by the parameters dialog or onDestinationChanged. The two
        // literal nulls fill slots this pad never sets.
        operatorTradingContextProvider.get().submit(versionedOrderId, versionedInstructionId,
                expiryDate, exchangeMarket, currencyCode, destination, orderTypeProxy,
                null, price, timeValidityTypeProxy, units, shortSellQuantity, null,
                displayedQuantity, undisclosed, minimumExecutionQuantity, preferenceOnly,
                singleFillMinimumQuantity, strategyType, attributeValueBeans).fire(new AbstractReceiver<TradingResultProxy>() {
            @Override
            public void onSuccess(TradingResultProxy response) {
                // Restores the buttons first and then adopts the ids from the result. The ids
                // change only when the result helper runs its finally handler.
                Runnable wrappedFinallyHandler = new Runnable() {
                    @Override
                    public void run() {
                        finallyHandler.run();
                        updateVersionedIdsForTradingResult(response);
                    }
                };
                // Receives the view node, the response, both handlers and the OPERATOR mode, and
                // decides which handlers to run.
                SubmitOrderPadPresenter.this.tradingResultHelper.handleInstructionExecuteResult(
                        getView().asNode(), response, successHandler, wrappedFinallyHandler, TradingResultHelper.Mode.OPERATOR);
            }

            @Override
            public void onFailure(InvocationFailure failure) {
                // A failed request gives no result to handle, so the buttons are restored here to
                // let the user submit again.
                super.onFailure(failure);
                finallyHandler.run();
            }
        });
    }

    private void updateDefaultValues(Order order) {
        SideType orderSide = order.orderSideProperty().getValue();
        // A missing side stays null in the request instead of being mapped.
        SideTypeProxy side = orderSide == null ? null : mapClientOrderSideTypeProxy(orderSide);
        AccountIdProxy accountId = order.getAccountIdProxy();
        // The request mixes the order's account, legs and side with the view's current exchange
        // market, order type and destination.
        OrderPadDefaultsRequestParamProxy requestParam =
                EntityProxy.createProxy(OrderPadDefaultsRequestParamProxy.class);
        requestParam.exchangeMarketProperty().setValue(getView().getExchangeMarket().getValue());
        requestParam.accountIdProperty().setValue(accountId);
        requestParam.legsProperty().setValue(OrderLegsUtil.convertListToProxies(order.getLegs()));
        requestParam.sideProperty().setValue(side);
        requestParam.orderTypeProperty().setValue(ClientObjectMapperUtil.mapClientOrderTypeProxy(
                getView().getOrderType().getValue()));
        requestParam.orderDestinationTypeProperty().setValue(getView().getOrderDestination().getValue());


        // Only success is handled here; a failure falls to AbstractReceiver's own handling and
        // leaves the view's values in place.
        orderPadContextProvider
                .get()
                .getDefaults(requestParam)
                .fire(
                        new AbstractReceiver<OrderPadDefaultsProxy>() {
                            @Override
                            public void onSuccess(OrderPadDefaultsProxy defaults) {
                                // A null response leaves the view's existing values untouched.
                                if (defaults != null) {
                                    SubmitOrderPadPresenter.this.getView().updateDefaults(defaults);
                                }
                            }
                        });
    }

    // Takes over the order and instruction ids returned with the result, if any
    private void updateVersionedIdsForTradingResult(TradingResultProxy response) {
        ReadOnlyProperty<InstructionResultProxy> instructionResultProperty = response.instructionResultProperty();
        InstructionResultProxy instructionResult = instructionResultProperty.getValue();
        // With no instruction result the old ids stay. For example, a result that carries an
        // instruction result holding new order and instruction ids replaces both fields, so the
        // next submitOrder sends them.
        if (instructionResult != null) {
            versionedOrderId = instructionResult.orderIdProperty().getValue();
            versionedInstructionId = instructionResult.instructionIdProperty().getValue();
        }
    }


    /**
     * For an order type that takes a limit price, shows the order's own price. Otherwise it shows
     * the price of the first market order that is on market, in iteration order. For example, with
     * an off-market order and then an on-market order at 1.50, the on-market order's price is
     * shown. With none on market the field is emptied.
     */
    private void configurePrice(Order order) {
        SubmitOrderPadView view = getView();
        if (!order.orderTypeProperty().getValue().canHaveLimitPrice()) {
            boolean found = false;
            for (MarketOrder marketorder : order.marketOrdersProperty()) {
                if (marketorder.isOnMarket()) {
                    view.getPrice().setText(bigDecimalToString(marketorder.priceProperty().getValue()));
                    found = true;
                    break;
                }
            }
            // No market order on market: clear the price
            if (!found) {
                view.getPrice().setText("");
            }
        } else {
            view.getPrice().setText(bigDecimalToString(order.priceProperty().getValue()));
        }
    }

    /**
     * Only BUY and SELL tick a checkbox; for any other side both checkboxes are left as they are.
     */
    private void configureSide(SideType side) {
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
     * Exposes the permission read at construction so callers need not query the subject again.
     */
    public boolean canExecuteShortSells() {
        return canExecuteShortSells;
    }

    /**
     * Only clears values: switching back to a destination that supports algos does not restore the
     * earlier attribute values, so they must be entered again through showDestinationParameters.
     */
    public void onDestinationChanged(OrderDestinationTypeProxy destination) {
        if (!OrderDestinationTypeProxy.supportsAlgos(destination)) {
            attributeValueBeans = Collections.emptyList();
        }
    }

    /**
     * Opens the algorithm parameters dialog for the destination currently selected in the view,
     * seeded with the current strategy and attribute values. Saving replaces both fields, which
     * the next submitOrder then sends.
     */
    public void showDestinationParameters() {
        @SuppressWarnings("unchecked")
        OrderDestinationTypeProxy orderDestination =
                getView().getOrderDestination().getSelectionModel().getSelectedItem();
        presenterFactory.getAlgorithmParametersPresenter(orderDestination, true, strategyType,
                attributeValueBeans, new AlgorithmParametersPresenter.OnSaveCallback() {
            @Override
            public void onSave(StrategyTypeProxy strategy, List<AttributeValueBeanProxy> valueBeans) {
                // The saved list replaces the previous one outright, with no merge.
                attributeValueBeans = valueBeans;
                strategyType = strategy;
            }
        }).start(getView().asNode());
    }
}
