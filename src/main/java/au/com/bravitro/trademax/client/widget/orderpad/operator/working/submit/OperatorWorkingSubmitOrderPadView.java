/*
 * Builds the operator's new-order entry form: it binds the declared controls, sets up their
 * initial values and listeners, and hands the controls to the presenter through getters. Control
 * flows from widget listeners into local enable/clear rules and then out to presenter calls such
 * as onDestinationChanged, submitOrder and cancel. updateOrderTypeState is the central rule pass:
 * it reads order type, destination, exchange and validity and enables or clears price, displayed
 * units, undisclosed, minimum execution quantity, single-fill and preference-only to match. The
 * side radios drive a second pass, updateBuySell, which restyles the pane and sets the short-sell
 * field. destroy releases the placer suggest box.
 */
package au.com.bravitro.trademax.client.widget.orderpad.operator.working.submit;

import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.FocusUtil;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadHelperFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OperatorComplianceView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OperatorInstructionHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SideHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules;
import au.com.bravitro.trademax.client.widget.orderpad.shared.instruction.InstructionWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoWidget;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * This is the submit new order panel in order pad.
 */
public class OperatorWorkingSubmitOrderPadView extends AbstractFXView<OperatorWorkingSubmitOrderPadPresenter> implements OrderView, OperatorComplianceView, HasButtonState {
    @FXML
    private VBox orderPane;
    @FXML
    private MarketInfoWidget marketInfoWidget;
    @FXML
    private TextField accountDetails;
    @FXML
    private TextField accountName;
    @FXML
    private TextField accountNumber;
    @FXML
    private RadioButton buyCheck;
    @FXML
    private Button cancelButton;
    @FXML
    private DateTextField expiryDate;
    @FXML
    private ComboBox<OrderMethodTypeProxy> orderMethod;
    @FXML
    private TextField placer;
    @FXML
    private TextField takenBy;
    @FXML
    private ComboBox<Order.ClientOrderType> orderType;
    @FXML
    private PriceSpinner price;
    @FXML
    private TextField instrumentId;
    @FXML
    private RadioButton sellCheck;
    @FXML
    private Button submitButton;
    @FXML
    private DateTextField placedDateTime;
    @FXML
    private TextField units;
    @FXML
    private TextField shortSellQuantity;
    @FXML
    private ComboBox<Order.TimeValidityType> validity;
    @FXML
    private InstructionWidget instructionWidget;
    @FXML
    private TextField operatorInstructions;
    @FXML
    private ComboBox<OrderDestinationTypeProxy> orderDestination;
    @FXML
    private ComboBox<ExchangeMarket> exchangeMarket;
    @FXML
    private ComboBox<String> currencyCode;
    @FXML
    private TextField displayedUnits;
    @FXML
    private CheckBox undisclosed;
    @FXML
    private TextField minimumExecutionQuantity;
    @FXML
    private CheckBox preferenceOnly;
    @FXML
    private CheckBox singleFillMinimumQuantity;
    @FXML
    private Button destinationParametersButton;

    /**
     * Built from the destination, exchange, currency, order type, validity, expiry and price
     * controls; it calls back into updateOrderTypeState whenever it decides the order type state
     * needs refreshing.
     */
    private final OrderDestinationHelper orderDestinationHelper;
    /**
     * Source of the per-field support checks that updateOrderTypeState applies; each check takes
     * the current destination, exchange, order type and, for most, validity.
     */
    private final OrderPadFieldRules orderPadFieldRules;

    /**
     * Wraps the placer text field with suggestions; not final because destroy sets it to null,
     * after which setPlacer and setPlacerSearches must not be called.
     */
    private SuggestBox<String> placerSuggestBox;

    @Inject
    public OperatorWorkingSubmitOrderPadView(OrderPadHelperFactory orderPadHelperFactory, OrderPadFieldRules orderPadFieldRules) {
        this.orderPadFieldRules = orderPadFieldRules;
        // The configure steps below dereference the @FXML fields, so they rely on this binding
        // call having run first.
        initWidget(FXBinder.createAndBindUi(this));

        // setup the suggestion boxes
        placerSuggestBox = new SuggestBoxBuilder(placer).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();

        // Order matters: configureOrderMethod selects index 0, and the later setValue(PHONE) then
        // overrides that default.
        configureOrderMethod();
        configureBuySell();
        configureUndisclosed();
        // Expiry takes a date only, while the placed time keeps hours and minutes with a two-digit
        // year.
        expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
        // TimeProviderAspect shifts this new Date to the server time offset
        placedDateTime.setDateValue(new Date());
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);

        // The callback is an anonymous class so it can reach the private updateOrderTypeState of
        // this view rather than a method of the helper.
        orderDestinationHelper = orderPadHelperFactory.newOrderTypeHelper(
                exchangeMarket,
                currencyCode,
                orderDestination,
                orderType,
                validity,
                expiryDate, price, new OrderDestinationHelper.UpdateOrderTypeStateCallback() {
            @Override
            public void updateOrderTypeState() {
                OperatorWorkingSubmitOrderPadView.this.updateOrderTypeState();
            }
        });

        // The listener below only fires on later changes, so the button's starting state is taken
        // from whatever destination is selected now.
        destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(orderDestination.getSelectionModel().getSelectedItem()));
        // Each destination change re-derives the algo button state before notifying the presenter.
        orderDestination.valueProperty().addListener(new ChangeListener<OrderDestinationTypeProxy>() {
            @Override
            public void changed(ObservableValue<? extends OrderDestinationTypeProxy> observableValue, OrderDestinationTypeProxy oldValue, OrderDestinationTypeProxy newValue) {
                destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(newValue));
                getPresenter().onDestinationChanged(newValue);
            }
        });

        // Styling of the operator instruction field is delegated to the shared helper.
        OperatorInstructionHelper.applyStyle(operatorInstructions);
    }

    /**
     * Pure delegation; all placeholder logic for these six values lives in the helper.
     */
    public void setDestinationAndOrderType(
            Instrument instrument, OrderDestinationTypeProxy orderDestination,
            ExchangeMarket exchangeMarket, String currency, Order.ClientOrderType orderType, Order.TimeValidityType validityType) {
        orderDestinationHelper.setPlaceHolderOrderValues(instrument, orderDestination, exchangeMarket, currency, orderType, validityType);
    }

    /**
     * Package-private so only code in this package, such as the presenter, can push defaults; the
     * helper applies them.
     */
    void updateDefaults(OrderPadDefaultsProxy defaultsView) {
        orderDestinationHelper.configureDefaultValues(defaultsView);
    }

    /**
     * The raw cast lets the untyped EnumStringConverter serve the typed combo box, hence the
     * suppressed warnings.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void configureOrderMethod() {
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter((StringConverter) new EnumStringConverter());
        orderMethod.getSelectionModel().select(0);
    }

    /**
     * Both radios trigger the same refresh on select and deselect, so switching sides can run
     * updateBuySell more than once; it only reads the current sell state, so each run gives the
     * same result. The closing direct call sets the initial styling and short-sell state.
     */
    private void configureBuySell() {
        buyCheck.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean aBoolean1) {
                updateBuySell();
            }
        });
        sellCheck.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean aBoolean1) {
                updateBuySell();
            }
        });
        updateBuySell();
    }

    /**
     * Ticking undisclosed clears and disables displayed units; unticking only re-enables it,
     * leaving it empty. updateOrderTypeState may disable it again afterwards.
     */
    private void configureUndisclosed() {
        undisclosed.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean newValue) {
                if (newValue) {
                    displayedUnits.setText("");
                }
                displayedUnits.setDisable(newValue);
            }
        });
    }

    /**
     * Called from outside the constructor so focus lands on units once the view is shown.
     */
    public void initFocus() {
        FocusUtil.requestFocusAndSelectAll(units);
    }

    @Override
    public void setPlacerSearches(final List<SuggestBoxSearchCategory<String>> placerSearches) {
        this.placerSuggestBox.setSearches(placerSearches);
    }

    @Override
    public void setTakenByDisplayName(String takenByDisplayName) {
        takenBy.setText(takenByDisplayName);
    }

    /**
     * Both button handlers ignore the event and just forward to the presenter.
     */
    public void onCancel(ActionEvent event) {
        getPresenter().cancel();
    }

    public void onSubmit(ActionEvent event) {
        getPresenter().submitOrder();
    }

    /**
     * These getters return the live controls themselves, so the presenter reads and writes widget
     * state directly.
     */
    @Override
    public TextField getAccountDetails() {
        return accountDetails;
    }

    @Override
    public TextField getAccountNumber() {
        return accountNumber;
    }

    @Override
    public TextField getAccountName() {
        return accountName;
    }

    public RadioButton getBuyCheck() {
        return buyCheck;
    }

    public DateTextField getExpiryDate() {
        return expiryDate;
    }

    public PriceSpinner getPrice() {
        return price;
    }

    @Override
    public TextField getInstrumentId() {
        return instrumentId;
    }

    public RadioButton getSellCheck() {
        return sellCheck;
    }

    public TextField getUnits() {
        return units;
    }

    public TextField getShortSellQuantity() {
        return shortSellQuantity;
    }

    public ComboBox<Order.TimeValidityType> getValidity() {
        return validity;
    }

    public ComboBox<Order.ClientOrderType> getOrderType() {
        return orderType;
    }

    @Override
    public TextField getPlacer() {
        return placer;
    }

    /**
     * Set through the suggest box rather than the raw text field, so the suggest box sees the
     * change.
     */
    public void setPlacer(final String placer) {
        this.placerSuggestBox.setText(placer);
    }

    public ComboBox<OrderMethodTypeProxy> getOrderMethod() {
        return orderMethod;
    }

    @Override
    public DateTextField getPlacedDateTime() {
        return placedDateTime;
    }

    public MarketInfoWidget getMarketInfoWidget() {
        return marketInfoWidget;
    }

    public TextField getDisplayedUnits() {
        return displayedUnits;
    }

    public CheckBox getUndisclosed() {
        return undisclosed;
    }

    public TextField getMinimumExecutionQuantity() {
        return minimumExecutionQuantity;
    }

    public CheckBox getSingleFillMinimumQuantity() {
        return singleFillMinimumQuantity;
    }

    public CheckBox getPreferenceOnly() {
        return preferenceOnly;
    }

    public ComboBox<OrderDestinationTypeProxy> getOrderDestination() {
        return orderDestination;
    }

    public ComboBox<ExchangeMarket> getExchangeMarket() {
        return exchangeMarket;
    }

    public ComboBox<String> getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Exposes the units text only as an ObservableValue, so callers can observe it but not set it
     * through this reference.
     */
    public ObservableValue<String> unitsProperty() {
        return (ObservableValue<String>) units.textProperty();
    }

    /**
     * A fresh ButtonState is built on every call, but each one wraps the same two buttons.
     */
    @Override
    public ButtonState getButtonState() {
        return new ButtonState(submitButton, cancelButton);
    }

    public InstructionWidget getInstructionWidget() {
        return instructionWidget;
    }

    public TextField getOperatorInstructions() {
        return operatorInstructions;
    }

    /**
     * Example: orderType null gives canHaveLimitPrice false, so price is disabled and emptied. For
     * a type that allows a limit price, a leftover "0" is cleared so the field starts blank
     * instead of showing zero.
     */
    private void updateOrderTypeState() {
        boolean canHaveLimitPrice;

        Order.ClientOrderType selectedValue = orderType.getValue();
        canHaveLimitPrice = selectedValue != null && selectedValue.canHaveLimitPrice();
        price.setDisable(!canHaveLimitPrice);
        if (!canHaveLimitPrice) {
            price.setText("");
        } else {
            if ("0".equals(price.getText())) {
                price.setText("");
            }
        }

        OrderDestinationTypeProxy orderDestination = this.orderDestination.getValue();
        ExchangeMarket exchange = this.exchangeMarket.getValue();

        // Each support check below follows the same pattern: if unsupported, reset the value
        // first, then set the disabled state, so a disabled control never keeps a stale value.
        boolean supportsDisplayedQuantity = orderPadFieldRules.supportsDisplayedQuantity(
                orderDestination,
                exchange,
                selectedValue,
                validity.getValue());
        if (!supportsDisplayedQuantity) {
            displayedUnits.setText("");
        }
        // Displayed units stay disabled either when the rules forbid them or while undisclosed is
        // ticked, e.g. supported but undisclosed ticked still gives disabled.
        displayedUnits.setDisable(!supportsDisplayedQuantity || undisclosed.isSelected());

        boolean supportsUndisclosed = orderPadFieldRules.supportsUndisclosed(
                orderDestination,
                exchange,
                selectedValue,
                validity.getValue());
        if (!supportsUndisclosed) {
            // Unselecting here fires the undisclosed listener, which re-enables displayedUnits
            // after it was set above, so the displayed quantity rule is applied again afterwards.
            undisclosed.setSelected(false);
            displayedUnits.setDisable(!supportsDisplayedQuantity);
        }
        undisclosed.setDisable(!supportsUndisclosed);

        boolean supportsMeq = orderPadFieldRules.supportsMinimumExecutionQuantity(
                orderDestination,
                exchange,
                selectedValue,
                validity.getValue());
        if (!supportsMeq) {
            minimumExecutionQuantity.setText("");
        }
        minimumExecutionQuantity.setDisable(!supportsMeq);

        // Unsupported check boxes are unticked rather than cleared, since they hold a boolean
        // instead of text.
        boolean supportsSingleFillMinimumQuantity = orderPadFieldRules.supportsSingleFillMinimumQuantity(
                orderDestination,
                exchange,
                selectedValue,
                validity.getValue());
        if (!supportsSingleFillMinimumQuantity) {
            singleFillMinimumQuantity.setSelected(false);
        }
        singleFillMinimumQuantity.setDisable(!supportsSingleFillMinimumQuantity);

        // Unlike the checks above, preference-only does not depend on validity.
        boolean supportsPreferenceOnly = orderPadFieldRules.supportsPreferenceOnly(
                orderDestination,
                exchange,
                selectedValue);
        if (!supportsPreferenceOnly) {
            preferenceOnly.setSelected(false);
        }
        preferenceOnly.setDisable(!supportsPreferenceOnly);
    }

    /**
     * When selling, the short-sell field is reset to "0" and enabled only if the presenter allows
     * short sells; when buying it is disabled and emptied. Any typed short-sell quantity is lost
     * on each run.
     */
    private void updateBuySell() {
        // code that deals with styling of buy, sell order pad items.
        SideHelper.applySideStyles(orderPane, buyCheck, sellCheck);
        boolean sell = sellCheck.isSelected();
        if (sell) {
            shortSellQuantity.setDisable(!getPresenter().canExecuteShortSells());
            shortSellQuantity.setText("0");
        } else {
            shortSellQuantity.setDisable(true);
            shortSellQuantity.setText("");
        }
    }

    /**
     * Changes only the enabled state and leaves the current text as it is, unlike updateBuySell,
     * which also resets the value.
     */
    public void setShortSellEnabled(boolean enabled) {
        shortSellQuantity.setDisable(!enabled);
    }


    /**
     * Releases the suggest box and drops the reference; the placer setters rely on it and must not
     * be used afterwards.
     */
    public void destroy() {
        placerSuggestBox.destroy();
        placerSuggestBox = null;
    }

    /**
     * Forwards to the presenter; the button is enabled only when the selected destination supports
     * algos.
     */
    public void onShowDestinationParameters(ActionEvent event) {
        getPresenter().showDestinationParameters();
    }
}
