/*
 * A JavaFX order pad submits a working line against an existing order the user picks by cross
 * reference. Picking an order fills the form and subscribes to its instrument; the instrument and
 * the chosen exchange market together set the currency choices. The market also narrows the
 * permitted order types and sets a default time validity, and the order type decides whether the
 * price field is editable. On submit, the form values and a set of fixed values are packed into
 * working-order submit parameters and sent through the adviser trading context, with both buttons
 * disabled until a response arrives. The destination, the current instrument, its subscription
 * handle and the currency option list are shared by these handlers, and destroy releases the
 * subscription and the suggest boxes.
 */
package au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.domain.trading.WorkingOrderSubmitParametersProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationAndExchangeMarket;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.PermittedOrderTypesCache;
import au.com.bravitro.trademax.client.widget.orders.TradingResultHelper;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

public class QuickSubmitComponent extends StackPane {

    @FXML
    private GridPane orderPane;

    @FXML
    private TextField crossReferenceTextField;

    @FXML
    private TextField accountNumberTextField;

    @FXML
    private TextField securityCodeTextField;

    @FXML
    private TextField sideTextField;

    @FXML
    private TextField unitsTextField;

    @FXML
    private TextField shortSellQuantityTextField;

    @FXML
    private TextField priceTextField;

    @FXML
    private TextField exchangeMarketTextField;

    @FXML
    private TextField currencyCodeTextField;

    @FXML
    private TextField orderTypeTextField;

    @FXML
    private TextField timeValidityTextField;

    @FXML
    private Button submitButton;

    @FXML
    private Button clearButton;

    private final TradingResultHelper tradingResultHelper;

    private final AppContext appContext;

    private final Provider<AdviserTradingContext> adviserTradingContextProvider;

    private final PermittedOrderTypesCache permittedOrderTypesCache;

    private SuggestBox<OrderLite> crossReferenceSuggestBox;

    private SuggestBox<TimeValidityAndExpiryDate> validitySuggestBox;

    private SuggestBox<ExchangeMarket> exchangeMarketSuggestBox;

    private SuggestBox<String> currencyCodeSuggestBox;

    private SuggestBox<Order.ClientOrderType> orderTypeSuggestBox;

    /**
     * Kept as a field so that onExchangeMarketUpdated can swap in the order types permitted for
     * each newly chosen market.
     */
    private final OrderTypeSearch orderTypeSearch;

    /**
     * Final and only ever cleared and refilled in place, because this same list object is handed
     * to the currency search in the constructor.
     */
    private final List<String> currencyCodeOptions = new ArrayList<>();

    private final InstrumentSubscriptionManager instrumentSubscriptionManager;

    /**
     * Taken from the selected order and reset to null on clear; it forms half of the
     * permitted-order-type lookup key and is sent as the order destination on submit.
     */
    private OrderDestinationTypeProxy destination;

    /**
     * Latest instrument pushed by the subscription, or null when no order or instrument id is
     * selected; read by updateCurrencyCodeOptions.
     */
    private Instrument instrument;

    /**
     * Non-null only while a subscription for the selected order's instrument is open;
     * unsubscribeInstrument closes it and resets it to null.
     */
    private SubscriptionHandle instrumentSubscriptionHandle;

    @Inject
    public QuickSubmitComponent(OrdersData ordersData,
                         TradingResultHelper tradingResultHelper,
                         AppContext appContext,
                         Provider<AdviserTradingContext> adviserTradingContextProvider,
                         PermittedOrderTypesCache permittedOrderTypesCache,
                         InstrumentSubscriptionManager instrumentSubscriptionManager) {

        this.tradingResultHelper = tradingResultHelper;
        this.appContext = appContext;
        this.adviserTradingContextProvider = adviserTradingContextProvider;
        this.permittedOrderTypesCache = permittedOrderTypesCache;
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;

        // The @FXML fields are assigned nowhere else in this class, so this call must come before
        // anything below reads them.
        FXBinder.bindRootUi(this);

        crossReferenceSuggestBox = new SuggestBoxBuilder<>(crossReferenceTextField) //
                .search("Order", new WorkingOrderSearch(ordersData, appContext), 10) //
                .forceSelection(true) //
                .minimumNumberOfCharacters(1) //
                .build();

        validitySuggestBox = new SuggestBoxBuilder<>(timeValidityTextField)
                .search("Validity", new TimeValiditySearch(), 10) //
                .minimumNumberOfCharacters(1) //
                .build();

        exchangeMarketSuggestBox = new SuggestBoxBuilder<>(exchangeMarketTextField) //
                .search("Mkt", new ExchangeMarketSearch(permittedOrderTypesCache), 10) //
                .minimumNumberOfCharacters(1)
                .build();

        currencyCodeSuggestBox = new SuggestBoxBuilder<>(currencyCodeTextField) //
                .search("Cur", new CurrencyCodeSearch(currencyCodeOptions), 10) //
                .minimumNumberOfCharacters(1).build();

        orderTypeSearch = new OrderTypeSearch();

        orderTypeSuggestBox = new SuggestBoxBuilder<>(orderTypeTextField)
                .search("Type", orderTypeSearch, 3) //
                .minimumNumberOfCharacters(1).build();

        // Each listener is registered first and its handler is then run once by hand, so the form
        // starts out consistent with whatever each box currently holds, even though nothing has
        // changed yet.
        crossReferenceSuggestBox.selectedObjectProperty().addListener(new ChangeListener<OrderLite>() {
            @Override
            public void changed(ObservableValue<? extends OrderLite> observableValue, OrderLite oldOrder, OrderLite newOrder) {
                onCrossReferenceUpdated();
            }
        });
        onCrossReferenceUpdated();

        exchangeMarketSuggestBox.selectedObjectProperty().addListener(new ChangeListener<ExchangeMarket>() {
            @Override
            public void changed(ObservableValue<? extends ExchangeMarket> observableValue, ExchangeMarket oldExchangeMarket, ExchangeMarket exchangeMarket) {
                onExchangeMarketUpdated();
            }
        });
        onExchangeMarketUpdated();

        orderTypeSuggestBox.selectedObjectProperty().addListener(new ChangeListener<Order.ClientOrderType>() {
            @Override
            public void changed(ObservableValue<? extends Order.ClientOrderType> observableValue, Order.ClientOrderType oldValue, Order.ClientOrderType newValue) {
                onOrderTypeUpdated();
            }
        });
        onOrderTypeUpdated();
    }

    public void initFocus() {
        crossReferenceTextField.requestFocus();
    }

    @FXML
    public void onSubmit(ActionEvent evt) {
        submitOrder();
    }

    @FXML
    public void onClear(ActionEvent evt) {
        clear();
    }

    /**
     * A change of cross reference, including a change to nothing, is routed through
     * onOrderSelected, which clears or refills the whole form.
     */
    private void onCrossReferenceUpdated() {
        onOrderSelected(crossReferenceSuggestBox.getSelectedObject());
    }

    /**
     * Rebuilds everything that depends on the market: the order type choices, the price field, the
     * default validity and the currency options.
     */
    private void onExchangeMarketUpdated() {
        ExchangeMarket exchangeMarket = exchangeMarketSuggestBox.getSelectedObject();
        Order.ClientOrderType oldOrderType = orderTypeSuggestBox.getSelectedObject();

        // The key pairs the current destination with the market, so destination must already be
        // set when this runs; onOrderSelected assigns it before it sets the market.
        List<Order.ClientOrderType> permittedOrderTypes = permittedOrderTypesCache.getData().getPermittedOrderTypes()
                .get(new OrderDestinationAndExchangeMarket(destination, exchangeMarket));

        orderTypeSearch.setPermittedOrderTypes(exchangeMarket, permittedOrderTypes);

        // A previously chosen order type survives a market change only if the new market permits
        // it; otherwise the selection is cleared and the user must choose again.
        if (!permittedOrderTypes.contains(oldOrderType)) {
            oldOrderType = null;
        }
        orderTypeSuggestBox.setSelectedSuggestion(new OrderTypeSearch.OrderTypeSuggestion(exchangeMarket, oldOrderType, true));

        // Called directly because clearing or keeping the type here may not change the selected
        // value, yet the price field still has to follow the new selection.
        onOrderTypeUpdated();

        // Every market change overwrites any validity already shown: ASX defaults to good for day,
        // and every other market defaults to good till cancel, both with no expiry date.
        if (exchangeMarket == ExchangeMarket.ASX) {
            validitySuggestBox.setSelectedSuggestion(new TimeValiditySearch.ValiditySuggestion(new TimeValidityAndExpiryDate(Order.TimeValidityType.GOOD_FOR_DAY, null), true));
        } else {
            validitySuggestBox.setSelectedSuggestion(new TimeValiditySearch.ValiditySuggestion(new TimeValidityAndExpiryDate(Order.TimeValidityType.GOOD_TIL_CANCEL, null), true));
        }

        updateCurrencyCodeOptions();
    }

    /**
     * The price field is enabled only for an order type that can carry a limit price; for no type
     * or a non-limit type, the field is disabled and emptied.
     */
    private void onOrderTypeUpdated() {
        Order.ClientOrderType orderType = orderTypeSuggestBox.getSelectedObject();

        if (orderType != null && orderType.canHaveLimitPrice()) {
            priceTextField.setDisable(false);

            //If the user has a cross reference to work from, insert its price into the price field
            OrderLite order = crossReferenceSuggestBox.getSelectedObject();
            if (order != null) {
                BigDecimal orderPrice = order.getPrice();
                // Prices are shown with up to four decimals and no trailing zeros, e.g. 2.50 shows
                // as "2.5" and 12.345678 as "12.3457".
                priceTextField.setText(orderPrice != null ? new DecimalFormat("#.####").format(orderPrice) : "");
            }
        } else {
            priceTextField.setDisable(true);
            priceTextField.setText("");
        }
    }

    /**
     * Handles both clearing and filling the form; any earlier instrument subscription is closed
     * first, so at most one is ever open.
     */
    private void onOrderSelected(OrderLite order) {
        unsubscribeInstrument();
        if (order == null) {
            accountNumberTextField.clear();
            securityCodeTextField.clear();
            unitsTextField.clear();
            shortSellQuantityTextField.clear();
            shortSellQuantityTextField.setDisable(true);
            priceTextField.clear();
            exchangeMarketTextField.clear();
            currencyCodeTextField.clear();
            orderTypeSuggestBox.clear();
            validitySuggestBox.clear();
            sideTextField.clear();
            destination = null;
            // With no instrument, the currency options are emptied and the currency field is
            // disabled.
            onInstrumentUpdated(null);

            StyleClassUtils.removeAllStyleClasses(orderPane, "buyOrderPad", "sellOrderPad");
        } else {
            Order.SideType orderSide = order.getOrderSide();
            BigDecimal orderPrice = order.getPrice();

            InstrumentId instrumentId = order.getInstrumentId();
            if (instrumentId != null) {
                // Each instrument update from the subscription resets the stored instrument and
                // recomputes the currency options.
                instrumentSubscriptionHandle = instrumentSubscriptionManager.subscribe(instrumentId, (subscribedId, subscribedInstrument) -> onInstrumentUpdated(subscribedInstrument));
            } else {
                onInstrumentUpdated(null);
            }

            accountNumberTextField.setText(order.getAccountNumber());
            getSecurityCode(securityCodeTextField, order);
            // Units are shown as a whole number with no grouping, e.g. 1500 shows as "1500".
            unitsTextField.setText(new DecimalFormat("#").format(order.getUnitsRemainingForSubmit()));
            priceTextField.setText(orderPrice != null ? new DecimalFormat("#.####").format(orderPrice) : "");
            // Destination is set before the market, because a market change reads it to look up
            // the permitted order types.
            destination = order.getDestination();
            exchangeMarketSuggestBox.setSelectedSuggestion(new ExchangeMarketSearch.ExchangeMarketSuggestion(order.getExchangeMarket(), true));
            currencyCodeSuggestBox.setSelectedSuggestion(new CurrencyCodeSearch.CurrencyCodeSuggestion(order.getCurrencyCode(), true));
            // The order's own type and validity are applied after the market, so they replace any
            // defaults that the market listener may have just set.
            orderTypeSuggestBox.setSelectedSuggestion(new OrderTypeSearch.OrderTypeSuggestion(order.getExchangeMarket(), order.getOrderType(), true));
            validitySuggestBox.setSelectedSuggestion(new TimeValiditySearch.ValiditySuggestion(new TimeValidityAndExpiryDate(order.getTimeValidityType(), order.getExpiryDate()), true));

            sideTextField.setText(EnumUtil.getNameAsCamelCase(order.getOrderSide()));

            // Only BUY and SELL are handled; for any other side, the pane style and the short-sell
            // field are left as they were.
            switch (orderSide) {
                case BUY:
                    StyleClassUtils.addStyleClass(orderPane, "buyOrderPad");

                    shortSellQuantityTextField.setDisable(true);
                    shortSellQuantityTextField.clear();
                    break;
                case SELL:
                    StyleClassUtils.addStyleClass(orderPane, "sellOrderPad");

                    shortSellQuantityTextField.setDisable(false);
                    // Short-sell quantity is editable only for sells, and is pre-filled with the
                    // quantity still remaining for submission.
                    shortSellQuantityTextField.setText(new DecimalFormat("#").format(order.getShortSellQuantityRemainingForSubmit()));
                    break;
            }
        }
    }

    private void onInstrumentUpdated(Instrument instrument) {
        this.instrument = instrument;

        updateCurrencyCodeOptions();
    }

    /**
     * Currency options exist only when both an instrument and a market are known; otherwise the
     * list is emptied, the selection is cleared and the field is disabled.
     */
    private void updateCurrencyCodeOptions() {
        ExchangeMarket exchangeMarket;
        if (instrument != null && (exchangeMarket = exchangeMarketSuggestBox.getSelectedObject()) != null) {
            //We add all the available currency codes from the instrument as options,
            //and pre-select the default currency code (if possible), else select the first
            //currency code option provided.
            Set<String> currencyCodes = instrument.getCurrencyCodes(exchangeMarket);
            String defaultCurrencyCode;
            int size = currencyCodes.size();
            // The default is chosen as follows: none when there are no codes; the only code when
            // there is one; otherwise the currency of the market's country if the instrument
            // offers it, else the first code the set's iterator yields. For example, a country
            // code AU maps to AUD, so {AUD, USD} defaults to AUD.
            if (size == 0) {
                defaultCurrencyCode = null;
            } else if (size == 1) {
                defaultCurrencyCode = currencyCodes.iterator().next();
            } else {
                try {
                    String countryCode = exchangeMarket.getCountryCode();
                    Currency currency = Currency.getInstance(new Locale("", countryCode));
                    if (currencyCodes.contains(currency.getCurrencyCode())) {
                        defaultCurrencyCode = currency.getCurrencyCode();
                    } else {
                        defaultCurrencyCode = currencyCodes.iterator().next();
                    }
                } catch (Exception e) {
                    defaultCurrencyCode = currencyCodes.iterator().next();
                }
            }

            currencyCodeOptions.clear();
            currencyCodeOptions.addAll(currencyCodes);
            currencyCodeSuggestBox.setSelectedSuggestion(new CurrencyCodeSearch.CurrencyCodeSuggestion(defaultCurrencyCode, true));

            //If there are two or more options, the user can select a new currency code. If not, they can't.
            currencyCodeTextField.setDisable(size < 2);
        } else {
            currencyCodeOptions.clear();

            currencyCodeSuggestBox.setSelectedSuggestion(null);
            currencyCodeTextField.setDisable(true);
        }
    }

    /**
     * Resets the form after a successful submit or on the Clear button, and returns focus to the
     * cross reference field for the next entry.
     */
    private void clear() {
        crossReferenceSuggestBox.clear();
        accountNumberTextField.clear();
        securityCodeTextField.clear();
        exchangeMarketTextField.clear();
        currencyCodeTextField.clear();
        unitsTextField.clear();
        shortSellQuantityTextField.clear();
        shortSellQuantityTextField.setDisable(true);
        priceTextField.clear();
        orderTypeSuggestBox.clear();
        validitySuggestBox.clear();
        sideTextField.clear();

        destination = null;

        crossReferenceTextField.requestFocus();

        StyleClassUtils.removeAllStyleClasses(orderPane, "buyOrderPad", "sellOrderPad");
    }

    /**
     * An order with exactly one leg shows that leg's security code; orders with no legs or several
     * legs show the order-level code.
     */
    private void getSecurityCode(TextField securityCodeTextField, OrderLite order) {
        List<OrderLeg> legs = order.getLegs();
        if (legs.size() == 1) {
            securityCodeTextField.setText(legs.iterator().next().getSecurityCode());
        } else {
            securityCodeTextField.setText(order.getSecurityCode());
        }
    }

    /**
     * Captures both buttons so that they are disabled and restored together around a submit.
     */
    private ButtonState getButtonState() {
        return new ButtonState(submitButton, clearButton);
    }

    /**
     * Submit does nothing unless a cross-referenced order is selected.
     */
    private void submitOrder() {
        OrderLite order = crossReferenceSuggestBox.getSelectedObject();
        if (order != null) {
            // pre-check done, submit work order line from here on
            submitWorkingLine(order);
        }
    }

    /**
     * Buttons are disabled here and re-enabled only through the finally handler or the failure
     * path, so a second submit cannot be fired while one is in flight.
     */
    private void submitWorkingLine(OrderLite order) {
        ButtonState buttonState = getButtonState();
        buttonState.disable();

        Runnable finallyHandler = new Runnable() {
            @Override
            public void run() {
                buttonState.restore();
            }
        };

        // On success the form is cleared, ready for the next order.
        Runnable successHandler = new Runnable() {
            @Override
            public void run() {
                clear();
            }
        };

        TimeValidityAndExpiryDate timeValidity = validitySuggestBox.getSelectedObject();
        Date expiryDate = timeValidity != null ? timeValidity.getExpiryDate() : null;
        Order.TimeValidityType timeValidityType = timeValidity != null ? timeValidity.getTimeValidity() : null;

        BigDecimal linePrice = FormatHelper.toBigDecimal(priceTextField.getText(), false);
        BigDecimal lineUnits = FormatHelper.toBigDecimal(unitsTextField.getText(), true);

        BigDecimal lineShortSellQuantity = FormatHelper.toBigDecimal(shortSellQuantityTextField.getText(), true);
        EntityId takenById = appContext.getUserId();
        // The placer is carried over from the cross-referenced order's current instruction rather
        // than taken from the form.
        String placer = order.getCurrentInstruction().getPlacer();
        Date placedTimestamp = new Date(); //This date constructor is woven with aspects to return the serverTime if available
        String opInstruction = null;
        OrderMethodTypeProxy orderMethod = OrderMethodTypeProxy.PHONE;
        Order.ClientOrderType orderType = orderTypeSuggestBox.getSelectedObject();
        AdviceBeanProxy orderInstructionAdvice = null;

        // Enum values are mapped to their proxy types by constant name, so each name must also
        // exist in the proxy enum, or valueOf throws IllegalArgumentException.
        TimeValidityTypeProxy timeValidityTypeProxy = (timeValidityType != null ? TimeValidityTypeProxy.valueOf(timeValidityType.name()) : null);
        ClientOrderTypeProxy orderTypeProxy = (orderType != null ? ClientOrderTypeProxy.valueOf(orderType.name()) : null);
        ExchangeMarket exchangeMarket = exchangeMarketSuggestBox.getSelectedObject();
        String currencyCode = currencyCodeSuggestBox.getSelectedObject();

        // Iceberg, undisclosed, minimum-execution and preference settings are not offered by this
        // pad, so they are always sent as none or false.
        BigDecimal displayedUnits = null;
        boolean undisclosed = false;
        BigDecimal minExecQty = null;
        boolean preferenceOnly = false;

        WorkingOrderSubmitParametersProxy p = EntityProxy.createProxy(WorkingOrderSubmitParametersProxy.class);
        p.setOrderId(order.getVersionedEntityId()); // entity to update and the entity version this request applies to
        p.setTakenById(takenById);
        p.setOrderPlacer(placer);
        p.setExpiryDate(expiryDate);
        p.setExchangeMarket(exchangeMarket);
        p.setCurrencyCode(currencyCode);
        p.setOrderDestination(destination);
        p.setClientOrderType(orderTypeProxy);
        p.setTransactionType(null);
        p.setPrice(linePrice);
        p.setTimeValidity(timeValidityTypeProxy);
        p.setUnits(lineUnits);
        p.setShortSellQuantity(lineShortSellQuantity);
        p.setLegs(null);
        p.setOrderInstructionAdvice(orderInstructionAdvice);
        p.setPlacedTimestamp(placedTimestamp); //when was the instruction given
        p.setOpInstruction(opInstruction);
        p.setOrderMethod(orderMethod);
        p.setDisplayedQuantity(displayedUnits); //displayed quantity of an iceberg order
        p.setUndisclosed(undisclosed);
        p.setMinimumExecutionQuantity(minExecQty);
        p.setPreferenceOnly(preferenceOnly);
        p.setSingleFillMinimumQuantity(false);
        p.setStrategyType(null);
        p.setAttributeValues(Collections.emptyList());

        AdviserTradingContext adviserTradingContext = adviserTradingContextProvider.get();

        // Success hands the result, along with the success and finally handlers, to the trading
        // result helper in adviser mode; that helper decides which handlers run.
        AbstractReceiver<TradingResultProxy> receiver = new AbstractReceiver<TradingResultProxy>(this) {
            @Override
            public void onSuccess(TradingResultProxy response) {
                tradingResultHelper.handleInstructionExecuteResult(QuickSubmitComponent.this, response, successHandler, finallyHandler, TradingResultHelper.Mode.ADVISER);
            }

            @Override
            public void onFailure(InvocationFailure failure) {
                super.onFailure(failure);
                //restore the buttons if the call fails
                buttonState.restore();
            }
        };

        adviserTradingContext.workingSubmitOrderV2(p).fire(receiver);
    }

    /**
     * Resetting the handle to null makes repeated calls harmless, e.g. from both onOrderSelected
     * and destroy.
     */
    private void unsubscribeInstrument() {
        if (instrumentSubscriptionHandle != null) {
            instrumentSubscriptionHandle.unsubscribe();
            instrumentSubscriptionHandle = null;
        }
    }

    /**
     * The subscription is released first, then each suggest box is destroyed and dropped; nothing
     * that reads the suggest boxes may run on this component afterwards.
     */
    public void destroy() {
        unsubscribeInstrument();
        crossReferenceSuggestBox.destroy();
        validitySuggestBox.destroy();
        exchangeMarketSuggestBox.destroy();
        currencyCodeSuggestBox.destroy();
        orderTypeSuggestBox.destroy();

        crossReferenceSuggestBox = null;
        validitySuggestBox = null;
        exchangeMarketSuggestBox = null;
        currencyCodeSuggestBox = null;
        orderTypeSuggestBox = null;
    }
}
