/*
 * JavaFX view for submitting an order: it binds the FXML controls, keeps the optional order fields
 * enabled, disabled and cleared to match the current destination, market, order type and validity,
 * and passes button actions to the presenter. The constructor binds the UI first, then adds the
 * buy/sell and undisclosed listeners, then builds an OrderDestinationHelper over the drop-downs.
 * That helper calls back into updateOrderTypeState, which asks OrderPadFieldRules which fields the
 * current combination supports. Listeners and handlers reach the presenter through getPresenter(),
 * for example to check short-sell permission or to report a destination change.
 */
package au.com.bravitro.trademax.client.widget.orderpad.submit;

import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadHelperFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OperatorInstructionHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SideHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoWidget;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;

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

/**
 * The SubmitOrderPad View. Contains the input fields for the user.
 */

public class SubmitOrderPadView extends AbstractFXView<SubmitOrderPadPresenter> implements OrderView, HasButtonState {

    @FXML
    private VBox orderPadView;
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
    private TextField opInstruction;
    @FXML
    private ComboBox<ClientOrderType> orderType;
    @FXML
    private PriceSpinner price;
    @FXML
    private TextField instrumentId;
    @FXML
    private RadioButton sellCheck;
    @FXML
    private Button submitButton;
    @FXML
    private TextField units;
    @FXML
    private TextField shortSellQuantity;
    @FXML
    private ComboBox<TimeValidityType> validity;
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
     * Built in the constructor over the market, currency, destination, order type, validity,
     * expiry and price controls; it calls back through UpdateOrderTypeStateCallback so this view
     * can refresh the dependent fields.
     */
    private final OrderDestinationHelper orderDestinationHelper;
    /**
     * Decides, from destination, market, order type and (for most checks) validity, whether
     * displayed quantity, undisclosed, minimum execution quantity, single fill and preference only
     * may be used.
     */
    private final OrderPadFieldRules orderPadFieldRules;

    @Inject
    public SubmitOrderPadView(OrderPadHelperFactory orderPadHelperFactory, OrderPadFieldRules orderPadFieldRules) {
        // Assigned before any listener is added, because the undisclosed listener and
        // updateOrderTypeState both read these rules.
        this.orderPadFieldRules = orderPadFieldRules;
        // Bind the XML to this java object
        initWidget(FXBinder.createAndBindUi(this));

        // The @FXML fields are null until createAndBindUi runs, so this setup must follow the
        // binding.
        configureBuySell();
        configureUndisclosed();
        // Expiry dates are read and shown as two-digit day, two-digit month and four-digit year,
        // separated by slashes.
        expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        // Apply 'Operator Instruction' style
        OperatorInstructionHelper.applyStyle(opInstruction);

        // The anonymous callback only forwards to the private updateOrderTypeState, so the helper
        // can trigger a refresh without reaching other members of this view.
        orderDestinationHelper = orderPadHelperFactory
                .newOrderTypeHelper(exchangeMarket, currencyCode, orderDestination, orderType, validity,
                        expiryDate, price,
                        new OrderDestinationHelper.UpdateOrderTypeStateCallback() {
                            @Override
                            public void updateOrderTypeState() {
                                SubmitOrderPadView.this.updateOrderTypeState();
                            }
                        });
        // Sets the starting state from the current selection, since the listener below fires only
        // on later changes; the button is enabled only when supportsAlgos is true for the selected
        // destination.
        destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(orderDestination.getSelectionModel().getSelectedItem()));
        orderDestination.valueProperty().addListener(new ChangeListener<OrderDestinationTypeProxy>() {
            @Override
            public void changed(ObservableValue<? extends OrderDestinationTypeProxy> observableValue, OrderDestinationTypeProxy oldValue,
                                OrderDestinationTypeProxy newValue) {
                destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(newValue));
                // Runs after the button is toggled, so the presenter sees the button state that
                // matches the new destination.
                getPresenter().onDestinationChanged(newValue);
            }
        });
    }

    public void setDestinationAndOrderType(Instrument instrument, OrderDestinationTypeProxy orderDestination, ExchangeMarket exchangeMarket, String currencyCode, ClientOrderType orderType, TimeValidityType timeValidityType) {
        // Forwards all six values to the helper, which owns how the drop-downs show them.
        this.orderDestinationHelper.setPlaceHolderOrderValues(instrument, orderDestination, exchangeMarket, currencyCode, orderType, timeValidityType);
    }

    /**
     * Set up the drop-down defaults
     */
    void updateDefaults(OrderPadDefaultsProxy defaultsProxy) {
        // Delegates to the helper, which applies the defaults to the drop-downs it was given.
        this.orderDestinationHelper.configureDefaultValues(defaultsProxy);
    }

    /**
     * Listens on both radio buttons so a change to either one refreshes the pad, then runs
     * updateBuySell once so the starting style and short-sell field match the starting selection.
     */
    private void configureBuySell() {
        this.buyCheck.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                updateBuySell();
            }
        });
        sellCheck.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                updateBuySell();
            }
        });
        updateBuySell();
    }

    private void configureUndisclosed() {
        this.undisclosed.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean newValue) {
                // Checking undisclosed clears any entered displayed quantity, so a hidden value is
                // not kept. Unchecking re-enables the field only where the rules allow it.
                if (newValue) {
                    displayedUnits.setText("");
                }
                // Example: undisclosed is unchecked and the rules return true, so the field is
                // enabled; if the rules return false it stays disabled even with undisclosed
                // unchecked.
                displayedUnits.setDisable(newValue || !orderPadFieldRules.supportsDisplayedQuantity(orderDestination.getValue(), exchangeMarket.getValue(), orderType.getValue(), validity.getValue()));
            }
        });
    }

    public void initFocus() {
        // Set focus to the order type
        orderType.requestFocus();
    }

    public void onCancel(ActionEvent event) {
        // Cancel and submit handlers do no work here; the presenter owns both actions.
        getPresenter().cancel();
    }

    public void onAmend(ActionEvent event) {
        // Despite its name, this handler submits the order through the presenter.
        getPresenter().submitOrder();
    }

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

    public ComboBox<TimeValidityType> getValidity() {
        return validity;
    }

    public ComboBox<ClientOrderType> getOrderType() {
        return orderType;
    }

    public TextField getOpInstruction() {
        return opInstruction;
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

    public ObservableValue<String> unitsProperty() {
        // Exposes the live text property so callers can observe the units text as it is typed.
        return units.textProperty();
    }

    @Override
    public ButtonState getButtonState() {
        // A new ButtonState is made on each call, wrapping the same submit and cancel buttons.
        return new ButtonState(submitButton, cancelButton);
    }

    /**
     * Refreshes every field that depends on order type, destination, market and validity. For each
     * optional field, an unsupported field is first cleared or unchecked and then disabled, so a
     * hidden value is never left behind.
     */
    private void updateOrderTypeState() {
        ClientOrderType selectedValue = orderType.getValue();
        // A null order type counts as not allowing a limit price, so the price stays disabled and
        // empty until a type is chosen.
        boolean notLimit = selectedValue == null || !selectedValue.canHaveLimitPrice();
        this.price.setDisable(notLimit);
        // Example: switching to a type whose canHaveLimitPrice is false empties and disables the
        // price. Switching to a limit type while the price shows "0" empties it, and any other
        // entered price is kept.
        if (notLimit) {
            price.setText("");
        } else if ("0".equals(price.getText())) {
            // Clear zero price when it becomes available
            price.setText("");
        }
        OrderDestinationTypeProxy orderDestination = this.orderDestination.getValue();
        ExchangeMarket exchangeMarket = this.exchangeMarket.getValue();
        boolean supportsDisplayedQty = orderPadFieldRules
                .supportsDisplayedQuantity(orderDestination, exchangeMarket, selectedValue, validity.getValue());
        if (!supportsDisplayedQty) {
            displayedUnits.setText("");
        }
        // Uses the same condition as the undisclosed listener, so both paths leave displayedUnits
        // in the same state.
        displayedUnits.setDisable(!supportsDisplayedQty || undisclosed.isSelected());
        boolean supportsUndisclosed
                = orderPadFieldRules.supportsUndisclosed(orderDestination, exchangeMarket,
                selectedValue, validity.getValue());
        // Unchecking here fires the undisclosed listener when the box was checked, and that
        // listener works out displayedUnits' state again with the same rule, so the result set
        // above is kept.
        if (!supportsUndisclosed) {
            undisclosed.setSelected(false);
        }
        undisclosed.setDisable(!supportsUndisclosed);
        boolean supportsMeq = orderPadFieldRules.supportsMinimumExecutionQuantity(orderDestination, exchangeMarket,
                selectedValue, validity.getValue());
        if (!supportsMeq) {
            minimumExecutionQuantity.setText("");
        }
        minimumExecutionQuantity.setDisable(!supportsMeq);
        boolean supportsSingleFill = orderPadFieldRules.supportsSingleFillMinimumQuantity(orderDestination, exchangeMarket,
                selectedValue, validity.getValue());
        if (!supportsSingleFill) {
            singleFillMinimumQuantity.setSelected(false);
        }
        singleFillMinimumQuantity.setDisable(!supportsSingleFill);
        // Unlike the other checks, preference only is decided without the validity value.
        boolean supportsPreferenceOnly = orderPadFieldRules.supportsPreferenceOnly(orderDestination, exchangeMarket,
                selectedValue);
        if (!supportsPreferenceOnly) {
            preferenceOnly.setSelected(false);
        }
        preferenceOnly.setDisable(!supportsPreferenceOnly);
    }

    /**
     * The pad styling is applied before the short-sell field is set, on every buy/sell change.
     */
    private void updateBuySell() {
        //Set colour of orderPad depending on Buy or Sell status
        SideHelper.applySideStyles(orderPadView, buyCheck, sellCheck);

        //Set the shortSellQuantity field editability if selling
        boolean isSell = sellCheck.isSelected();
        // Selling resets the short-sell quantity to "0" and enables the field only if the
        // presenter allows short sells. Buying empties the field and disables it.
        if (isSell) {
            shortSellQuantity.setDisable(!getPresenter().canExecuteShortSells());
            shortSellQuantity.setText("0");
        } else {
            shortSellQuantity.setDisable(true);
            shortSellQuantity.setText("");
        }
    }

    public void setShortSellEnabled(boolean enabled) {
        // Changes only the enabled flag and leaves the text as it is; the next buy/sell change
        // works out both again.
        shortSellQuantity.setDisable(!enabled);
    }

    public void onShowDestinationParameters(ActionEvent event) {
        // The presenter decides what parameters to show; this view only forwards the request.
        getPresenter().showDestinationParameters();
    }

}
