/*
 * A JavaFX view for amending an order. It binds its FXML controls, wraps the taken-by and placer
 * fields in suggest boxes, and hands the market, currency, destination, order type, validity,
 * expiry and price controls to an OrderDestinationHelper. That helper calls back into
 * updateOrderTypeState, which enables, disables and clears the dependent quantity and flag fields
 * according to OrderPadFieldRules. Buy and sell radio listeners restyle the pane and reset the
 * short-sell field, and the button handlers forward to the presenter. destroy releases both
 * suggest boxes and nulls them, so it must be the last call made on the view.
 */
package au.com.bravitro.trademax.client.widget.orderpad.amend;

import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.TakenBySuggestBoxSearch;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadHelperFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ComplianceView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.advice.AdviceWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.settlement.SettlementWidget;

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

public class AmendOrderPadView extends AbstractFXView<AmendOrderPadPresenter>
        implements OrderView, ComplianceView, HasButtonState {

    @FXML
    private VBox orderPane;

    @FXML
    private AdviceWidget adviceWidget;

    @FXML
    private SettlementWidget settlementWidget;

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
    private Button amendOrderButton;

    @FXML
    private DateTextField placedDateTime;

    @FXML
    private TextField units;

    @FXML
    private TextField shortSellQuantity;

    @FXML
    private ComboBox<Order.TimeValidityType> validity;

    @FXML
    private ComboBox<ExchangeMarket> exchangeMarket;

    @FXML
    private ComboBox<String> currencyCode;

    @FXML
    private ComboBox<OrderDestinationTypeProxy> orderDestination;

    @FXML
    private Button destinationParametersButton;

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

    /**
     * Created in the constructor and set to null by destroy, so getTakenBy and setTakenBy work
     * only between those two points.
     */
    private SuggestBox<UserProxy> takenBySuggestBox;

    private SuggestBox<String> placerSuggestBox;

    /**
     * Built in the constructor only after the FXML controls exist, because it is given those
     * controls directly.
     */
    private final OrderDestinationHelper orderDestinationHelper;

    private final OrderPadFieldRules orderPadFieldRules;

    @Inject
    public AmendOrderPadView(OrderPadHelperFactory orderPadHelperFactory, OrderPadFieldRules orderPadFieldRules) {
        // updateOrderTypeState and the undisclosed listener read this field, so it is set before
        // the helper that triggers those calls is created.
        this.orderPadFieldRules = orderPadFieldRules;
        // Every @FXML field used below is read only after this call, so the binding has to happen
        // first.
        initWidget(FXBinder.createAndBindUi(this));

        // Shows up to 15 suggestions in a popup once at least one character has been typed.
        takenBySuggestBox = new SuggestBoxBuilder<UserProxy>(takenBy)
                .visibleSuggestions(15)
                .minimumNumberOfCharacters(1)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .build();

        // Same settings as the taken-by box, except that forceSelection(false) is set here.
        placerSuggestBox = new SuggestBoxBuilder<String>(placer)
                .visibleSuggestions(15)
                .minimumNumberOfCharacters(1)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .forceSelection(false)
                .build();

        configureOrderMethod();
        configureBuySell();
        configureUndisclosed();

        // The expiry date shows only the day, while the placed time uses a two-digit year plus
        // hours and minutes and defaults to now.
        expiryDate.setDateFormat(new java.text.SimpleDateFormat("dd/MM/yyyy"));
        placedDateTime.setDateFormat(new java.text.SimpleDateFormat("dd/MM/yy HH:mm"));
        placedDateTime.setDateValue(new Date());
        // This runs after configureOrderMethod, so PHONE replaces the first-constant selection
        // made there; reversing the order would leave select(0) in effect.
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);

        // The anonymous callback routes the helper's state changes to the private
        // updateOrderTypeState of this view.
        orderDestinationHelper = orderPadHelperFactory.newOrderTypeHelper(
                exchangeMarket,
                currencyCode,
                orderDestination,
                orderType,
                validity,
                expiryDate,
                price,
                new OrderDestinationHelper.UpdateOrderTypeStateCallback() {
                    @Override
                    public void updateOrderTypeState() {
                        AmendOrderPadView.this.updateOrderTypeState();
                    }
                }
        );

        // The listener below fires only on a change, so the button is first synced here with
        // whatever destination is selected now.
        Boolean enableDestinationParameters = OrderDestinationTypeProxy.supportsAlgos(orderDestination.getSelectionModel().getSelectedItem());
        destinationParametersButton.setDisable(!enableDestinationParameters);

        // On every destination change, the parameters button is toggled and the presenter is
        // notified of the new value.
        orderDestination.valueProperty().addListener(new ChangeListener<OrderDestinationTypeProxy>() {
            @Override
            public void changed(ObservableValue<? extends OrderDestinationTypeProxy> observableValue, OrderDestinationTypeProxy oldValue, OrderDestinationTypeProxy newValue) {
                Boolean enableDestinationParameters = OrderDestinationTypeProxy.supportsAlgos(newValue);
                destinationParametersButton.setDisable(!enableDestinationParameters);
                getPresenter().onDestinationChanged(newValue);
            }
        });
    }

    public void setDestinationAndOrderType(Instrument instrument,
                                           ExchangeMarket exchangeMarket,
                                           String currencyCode,
                                           OrderDestinationTypeProxy orderDestination,
                                           Order.ClientOrderType orderType,
                                           Order.TimeValidityType timeValidityType) {

        // The helper takes the destination before the market, which is the reverse of this
        // method's parameter order.
        orderDestinationHelper.setPlaceHolderOrderValues(instrument,
                orderDestination,
                exchangeMarket,
                currencyCode,
                orderType,
                timeValidityType);
    }

    /**
     * Delegates the defaults entirely to the helper, which owns the destination and order-type
     * controls.
     */
    void updateDefaults(OrderPadDefaultsProxy defaultsProxy) {
        orderDestinationHelper.configureDefaultValues(defaultsProxy);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void configureOrderMethod() {
        // The raw cast lets the shared EnumStringConverter serve this typed combo box, which is
        // why the warnings are suppressed.
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter((StringConverter) new EnumStringConverter());
        orderMethod.getSelectionModel().select(0);
    }

    private void configureBuySell() {

        // updateBuySell recomputes from both buttons' current state, so it can run on any change
        // of either button without tracking which one fired.
        buyCheck.selectedProperty().addListener(new ChangeListener<Boolean>() {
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

        // Listeners fire only on changes, so this call applies the style and short-sell state for
        // the initial selection.
        updateBuySell();
    }

    private void configureUndisclosed() {
        undisclosed.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                // Checking undisclosed wipes any displayed quantity and locks the field.
                // Unchecking re-enables it where the rules allow, but does not restore the old text.
                if (newValue) {
                    displayedUnits.setText("");
                }
                // Uses the same four inputs as updateOrderTypeState, so both paths agree on when
                // displayed units are usable.
                displayedUnits.setDisable(newValue || !orderPadFieldRules.supportsDisplayedQuantity(orderDestination.getValue(), exchangeMarket.getValue(), orderType.getValue(), validity.getValue()));
            }
        });
    }

    public void initFocus() {
        placer.requestFocus();
    }

    /**
     * The event is not read; the presenter decides what to show.
     */
    public void onShowDestinationParameters(ActionEvent event) {
        getPresenter().showDestinationParameters();
    }

    @Override
    public void setTakenBySearches(List<SuggestBoxSearchCategory<UserProxy>> takenBySearches) {
        takenBySuggestBox.setSearches(takenBySearches);
    }

    @Override
    public void setPlacerSearches(List<SuggestBoxSearchCategory<String>> placerSearches) {
        placerSuggestBox.setSearches(placerSearches);
    }

    public void onCancel(ActionEvent event) {
        getPresenter().cancel();
    }

    public void onAmend(ActionEvent event) {
        getPresenter().amendOrder();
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

    public ComboBox<Order.TimeValidityType> getValidity() {
        return validity;
    }

    public ComboBox<Order.ClientOrderType> getOrderType() {
        return orderType;
    }

    @Override
    public UserProxy getTakenBy() {
        return takenBySuggestBox.getSelectedObject();
    }

    @Override
    public void setTakenBy(UserProxy takenBy) {
        // A null user clears the selection instead of building a suggestion.
        takenBySuggestBox.setSelectedSuggestion(
                takenBy != null ? new TakenBySuggestBoxSearch.TakenBySuggestion(takenBy, 0) : null
        );
    }

    public TextField getOpInstruction() {
        return opInstruction;
    }

    @Override
    public TextField getPlacer() {
        return placer;
    }

    public ComboBox<OrderMethodTypeProxy> getOrderMethod() {
        return orderMethod;
    }

    @Override
    public DateTextField getPlacedDateTime() {
        return placedDateTime;
    }

    public AdviceWidget getAdviceWidget() {
        return adviceWidget;
    }

    public SettlementWidget getSettlementWidget() {
        return settlementWidget;
    }

    public MarketInfoWidget getMarketInfoWidget() {
        return marketInfoWidget;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ObservableValue<String> unitsProperty() {
        // Exposes the live text of the units field so callers can observe it.
        return (ObservableValue) units.textProperty();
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

    @Override
    public ButtonState getButtonState() {
        // A new wrapper around the amend and cancel buttons is built on each call.
        return new ButtonState(amendOrderButton, cancelButton);
    }

    /**
     * Runs whenever the helper reports a change. Each dependent field is checked against the
     * rules; if its feature is unsupported, its value is cleared or unchecked and the control is
     * disabled.
     */
    private void updateOrderTypeState() {
        Order.ClientOrderType selectedValue = orderType.getValue();

        // A null order type counts as not limit, so the price is disabled and blanked. For
        // example, choosing no type leaves the price spinner empty and locked.
        boolean notLimit = selectedValue == null || !selectedValue.canHaveLimitPrice();
        price.setDisable(notLimit);
        if (notLimit) {
            price.setText("");
        } else if ("0".equals(price.getText())) {
            price.setText("");
        }

        OrderDestinationTypeProxy orderDestination = this.orderDestination.getValue();
        ExchangeMarket exchangeMarket = this.exchangeMarket.getValue();

        boolean supportsDisplayedQty = orderPadFieldRules.supportsDisplayedQuantity(orderDestination, exchangeMarket, selectedValue, validity.getValue());
        if (!supportsDisplayedQty) {
            displayedUnits.setText("");
        }
        // While undisclosed is still checked, this disables the field. If the next block unchecks
        // undisclosed, its listener re-enables the field when the rules allow.
        displayedUnits.setDisable(!supportsDisplayedQty || undisclosed.isSelected());

        boolean supportsUndisclosed = orderPadFieldRules.supportsUndisclosed(orderDestination, exchangeMarket, selectedValue, validity.getValue());
        if (!supportsUndisclosed) {
            // Unchecking fires the undisclosed listener, which recalculates displayedUnits with
            // the same rule inputs.
            undisclosed.setSelected(false);
        }
        undisclosed.setDisable(!supportsUndisclosed);

        boolean supportsMeq = orderPadFieldRules.supportsMinimumExecutionQuantity(orderDestination, exchangeMarket, selectedValue, validity.getValue());
        if (!supportsMeq) {
            minimumExecutionQuantity.setText("");
        }
        minimumExecutionQuantity.setDisable(!supportsMeq);

        boolean supportsSingleFill =
                orderPadFieldRules.supportsSingleFillMinimumQuantity(orderDestination,
                        exchangeMarket,
                        selectedValue, validity.getValue());
        if (!supportsSingleFill) {
            singleFillMinimumQuantity.setSelected(false);
        }
        singleFillMinimumQuantity.setDisable(!supportsSingleFill);

        // Unlike the other rules, preference-only is decided without the validity value.
        boolean supportsPreferenceOnly =
                orderPadFieldRules.supportsPreferenceOnly(orderDestination,
                        exchangeMarket,
                        selectedValue);
        if (!supportsPreferenceOnly) {
            preferenceOnly.setSelected(false);
        }
        preferenceOnly.setDisable(!supportsPreferenceOnly);
    }

    private void updateBuySell() {
        // Both classes are removed first, so at most one remains; with neither button selected,
        // the pane carries neither class.
        StyleClassUtils.removeAllStyleClasses(orderPane, "buyOrderPad", "sellOrderPad");

        if (buyCheck.isSelected()) {
            StyleClassUtils.addStyleClass(orderPane, "buyOrderPad");
        } else if (sellCheck.isSelected()) {
            StyleClassUtils.addStyleClass(orderPane, "sellOrderPad");
        }

        boolean isSell = sellCheck.isSelected();
        // Each switch to sell resets the short-sell text to "0" and enables it only if the
        // presenter allows short sells. Any other selection blanks and disables it, so an entered
        // quantity is lost on every toggle.
        if (isSell) {
            shortSellQuantity.setDisable(!getPresenter().canExecuteShortSells());
            shortSellQuantity.setText("0");
        } else {
            shortSellQuantity.setDisable(true);
            shortSellQuantity.setText("");
        }
    }

    public void setShortSellEnabled(boolean enabled) {
        // Changes only the enabled state and leaves the text alone; a later buy/sell change
        // overrides it.
        shortSellQuantity.setDisable(!enabled);
    }

    public void destroy() {
        // Each box is destroyed before its field is cleared, because the reference is needed for
        // the destroy call.
        takenBySuggestBox.destroy();
        placerSuggestBox.destroy();
        takenBySuggestBox = null;
        placerSuggestBox = null;
    }

}
