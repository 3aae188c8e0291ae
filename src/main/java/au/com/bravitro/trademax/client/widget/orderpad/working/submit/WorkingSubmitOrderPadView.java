/*
 * JavaFX order-entry view for submitting a working order, built from bound markup fields that the
 * presenter reads through the getters. The constructor binds the UI, wraps the taken-by and placer
 * fields in suggest boxes, and hands the destination, market, currency, order type, validity,
 * expiry and price controls to an order-destination helper. Each time the helper reports an
 * order-type change, updateOrderTypeState enables, clears or unchecks the price and optional
 * execution fields according to OrderPadFieldRules. Buy/sell changes restyle the pad and reset the
 * short-sell quantity, and button actions go to the presenter. destroy must be the last call,
 * since it nulls both suggest boxes.
 */
package au.com.bravitro.trademax.client.widget.orderpad.working.submit;

import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.TakenBySuggestBoxSearch;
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
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SideHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules;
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

public class WorkingSubmitOrderPadView extends AbstractFXView<WorkingSubmitOrderPadPresenter> implements OrderView,
                                                                                                         ComplianceView,
                                                                                                         HasButtonState {
    @FXML private VBox orderPane;
    @FXML private AdviceWidget adviceWidget;
    @FXML private MarketInfoWidget marketInfoWidget;
    @FXML private TextField accountDetails;
    @FXML private TextField accountName;
    @FXML private TextField accountNumber;
    @FXML private RadioButton buyCheck;
    @FXML private Button cancelButton;
    @FXML private DateTextField expiryDate;
    @FXML private TextField opInstruction;
    @FXML private ComboBox<OrderMethodTypeProxy> orderMethod;
    @FXML private TextField placer;
    @FXML private TextField takenBy;
    @FXML private ComboBox<Order.ClientOrderType> orderType;
    @FXML private PriceSpinner price;
    @FXML private TextField instrumentId;
    @FXML private RadioButton sellCheck;
    @FXML private Button submitButton;
    @FXML private DateTextField placedDateTime;
    @FXML private TextField units;
    @FXML private TextField shortSellQuantity;
    @FXML private ComboBox<Order.TimeValidityType> validity;

    /**
     * Destination-dependent controls: the helper manages the first three, and updateOrderTypeState
     * and the undisclosed listener decide whether the optional quantity and flag fields below are
     * usable.
     */
    @FXML private ComboBox<OrderDestinationTypeProxy> orderDestination;
    @FXML private ComboBox<ExchangeMarket> exchangeMarket;
    @FXML private ComboBox<String> currencyCode;
    @FXML private TextField displayedUnits;
    @FXML private CheckBox undisclosed;
    @FXML private TextField minimumExecutionQuantity;
    @FXML private CheckBox preferenceOnly;
    @FXML private CheckBox singleFillMinimumQuantity;
    @FXML private Button destinationParametersButton;

    /**
     * Suggest boxes layered over the takenBy and placer text fields; both are created in the
     * constructor and set to null by destroy.
     */
    private SuggestBox<UserProxy> takenBySuggestBox;
    private SuggestBox<String> placerSuggestBox;

    private final OrderDestinationHelper orderDestinationHelper;
    /**
     * Decides, from the current destination, market, order type and validity, which optional
     * fields apply; consulted in updateOrderTypeState and in the undisclosed listener.
     */
    private final OrderPadFieldRules orderPadFieldRules;

    @Inject
    public WorkingSubmitOrderPadView(OrderPadHelperFactory orderPadHelperFactory,
                              OrderPadFieldRules orderPadFieldRules) {
        this.orderPadFieldRules = orderPadFieldRules;

        // Every @FXML field used below is read only after this call, so UI binding has to come
        // before the suggest boxes and configure steps.
        initWidget(FXBinder.createAndBindUi(this));

        // Shows up to 15 suggestions in a popup once at least one character is typed; getTakenBy
        // returns the selected UserProxy, not the typed text.
        takenBySuggestBox = new SuggestBoxBuilder<UserProxy>(takenBy)
                .visibleSuggestions(15)
                .minimumNumberOfCharacters(1)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .build();

        // Same popup settings as the taken-by box, but built with forceSelection(false), which is
        // the only difference between the two builders.
        placerSuggestBox = new SuggestBoxBuilder<String>(placer)
                .visibleSuggestions(15)
                .minimumNumberOfCharacters(1)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .forceSelection(false)

                .build();

        // The buy/sell and undisclosed listeners are attached here, before the helper exists, so
        // their first runs do not depend on the helper.
        configureOrderMethod();
        configureBuySell();
        configureUndisclosed();
        expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));

        placedDateTime.setDateValue(new Date()); // TimeProviderAspect applies the server time offset to this date
        // Replaces the first-value selection made in configureOrderMethod, so PHONE is the
        // starting method whatever the enum order is.
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);
        // The helper gets the combo boxes, expiry and price, and the callback sends its order-type
        // updates to the private updateOrderTypeState in this view.
        this.orderDestinationHelper = orderPadHelperFactory.newOrderTypeHelper(exchangeMarket, currencyCode, orderDestination, orderType, validity, expiryDate, price, new OrderDestinationHelper.UpdateOrderTypeStateCallback()
        {
            @Override
            public void updateOrderTypeState()
            {
                WorkingSubmitOrderPadView.this.updateOrderTypeState();
            }
        });

        // Sets the starting state from whatever destination is already selected, because the
        // listener below reacts only to later changes.
        destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(orderDestination.getSelectionModel().getSelectedItem()));
        orderDestination.valueProperty().addListener(new ChangeListener<OrderDestinationTypeProxy>()
        {
            @Override
            public void changed(final ObservableValue<? extends OrderDestinationTypeProxy> observableValue, final OrderDestinationTypeProxy oldValue, final OrderDestinationTypeProxy newValue)
            {
                // The button is enabled only while the newly chosen destination supports algos,
                // and the presenter is told of every destination change, including a change to
                // null.
                destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(newValue));
                getPresenter().onDestinationChanged(newValue);
            }
        });
    }

    public void setDestinationAndOrderType(Instrument instrument, OrderDestinationTypeProxy orderDestination, ExchangeMarket exchangeMarket, String currencyCode,
                                           Order.ClientOrderType orderType, Order.TimeValidityType timeValidityType)
    {
        // Delegates entirely to the helper, which fills the destination-related combo boxes for
        // the given instrument.
        orderDestinationHelper.setPlaceHolderOrderValues(instrument, orderDestination, exchangeMarket, currencyCode, orderType, timeValidityType);
    }

    private void configureOrderMethod() {
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter(new EnumStringConverter<OrderMethodTypeProxy>());

        // Selects the first enum constant; the constructor later overrides this with PHONE.
        orderMethod.getSelectionModel().select(0);
    }

    private void configureBuySell() {
        // Both radio buttons run the same refresh, so a selection change on either side restyles
        // the pad and resets the short-sell field.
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
        // Applies the starting side state before any user interaction, since listeners do not fire
        // for the initial value.
        updateBuySell();
    }

    private void configureUndisclosed()
    {
        // This rule matches the displayed-units step in updateOrderTypeState: the field is
        // disabled while undisclosed is checked or while the rules reject displayed quantity.
        undisclosed.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> observableValue, final Boolean aBoolean, final Boolean newValue)
            {
                // When undisclosed is checked, the displayed units are emptied and locked. When it
                // is unchecked, the field is re-enabled only if the rules allow it, and stays empty.
                if (newValue)
                {
                    displayedUnits.setText("");
                }
                displayedUnits.setDisable(newValue || !orderPadFieldRules.supportsDisplayedQuantity(orderDestination.getValue()
                        , exchangeMarket.getValue()
                        , orderType.getValue()
                        , validity.getValue()));
            }
        });
    }

    public void initFocus() {
        // Puts the cursor in the placer field.
        placer.requestFocus();
    }

    /**
     * Action handlers ignore the event and only forward to the presenter.
     */
    public void onShowDestinationParameters(ActionEvent event) {
        getPresenter().showDestinationParameters();
    }

    @Override
    public void setTakenBySearches(List<SuggestBoxSearchCategory<UserProxy>> takenBySearches) {
        // The search categories decide where taken-by suggestions come from.
        takenBySuggestBox.setSearches(takenBySearches);
    }

    @Override
    public void setPlacerSearches(List<SuggestBoxSearchCategory<String>> placerSearches) {
        placerSuggestBox.setSearches(placerSearches);
    }

    public void onCancel(ActionEvent event) {
        getPresenter().cancel();
    }

    public void onSubmit(ActionEvent event) {
        getPresenter().submitOrder();
    }

    @Override
    public TextField getAccountDetails() {
        return accountDetails;
    }

    @Override
    public TextField getAccountNumber()
    {
        return accountNumber;
    }

    @Override
    public TextField getAccountName()
    {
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
        // Returns the object behind the chosen suggestion, so text typed without picking a
        // suggestion is not reflected here.
        return takenBySuggestBox.getSelectedObject();
    }

    @Override
    public void setTakenBy(UserProxy takenBy) {
        // Wraps the user in a TakenBySuggestion with a score of 0 so the suggest box can show it
        // as selected; passing null clears the selection.
        takenBySuggestBox.setSelectedSuggestion(takenBy != null ? new TakenBySuggestBoxSearch.TakenBySuggestion(takenBy, 0f) : null);
    }

    public TextField getOpInstruction() {
        return opInstruction;
    }

    @Override
    public TextField getPlacer() {
        return placer;
    }

    public void setPlacer(String placer) {
        // Text goes through the suggest box rather than the raw field, which suits this box
        // because it does not force a selection.
        placerSuggestBox.setText(placer);
    }

    public ComboBox<OrderMethodTypeProxy> getOrderMethod() {
        return orderMethod;
    }

    @Override
    public DateTextField getPlacedDateTime() {
        return placedDateTime;
    }

    public TextField getDisplayedUnits()
    {
        return displayedUnits;
    }

    public CheckBox getUndisclosed()
    {
        return undisclosed;
    }

    public TextField getMinimumExecutionQuantity()
    {
        return minimumExecutionQuantity;
    }

    public CheckBox getSingleFillMinimumQuantity()
    {
        return singleFillMinimumQuantity;
    }

    public CheckBox getPreferenceOnly()
    {
        return preferenceOnly;
    }

    public ComboBox<OrderDestinationTypeProxy> getOrderDestination()
    {
        return orderDestination;
    }

    public ComboBox<ExchangeMarket> getExchangeMarket()
    {
        return exchangeMarket;
    }

    public ComboBox<String> getCurrencyCode()
    {
        return currencyCode;
    }

    public AdviceWidget getAdviceWidget()
    {
        return adviceWidget;
    }

    public MarketInfoWidget getMarketInfoWidget()
    {
        return marketInfoWidget;
    }

    public ObservableValue<String> unitsProperty()
    {
        return units.textProperty();
    }

    @Override
    public ButtonState getButtonState() {
        // A new ButtonState wrapping the submit and cancel buttons is built on every call.
        return new ButtonState(submitButton, cancelButton);
    }

    void updateDefaults(OrderPadDefaultsProxy defaultsProxy)
    {
        // Package-private hook for the presenter; the helper applies the defaults to its combo
        // boxes.
        orderDestinationHelper.configureDefaultValues(defaultsProxy);
    }

    /**
     * Recomputes the price and optional fields from the current selections. A null order type, or
     * one that cannot have a limit price, disables and empties the price. For example, switching
     * to such a type erases a typed 12.50. Otherwise a leftover "0" is cleared and any other price
     * stays. Each optional field is then disabled and reset when the rules reject it for this
     * destination, market, order type and validity.
     */
    private void updateOrderTypeState()
    {
        Order.ClientOrderType selectedValue = orderType.getValue();
        boolean disabled = selectedValue == null || !selectedValue.canHaveLimitPrice();

        price.setDisable(disabled);

        if (disabled)
        {
            price.setText("");
        }
        else if ("0".equals(price.getText())) // clear a leftover zero price
        {
            price.setText("");
        }

        // Enable the optional fields supported by the destination, market, order type and validity
        OrderDestinationTypeProxy selectedOrderDestination = orderDestination.getValue();
        ExchangeMarket selectedExchangeMarket = exchangeMarket.getValue();


        boolean newIsVisible = orderPadFieldRules.supportsDisplayedQuantity(selectedOrderDestination
                , selectedExchangeMarket
                , selectedValue
                , validity.getValue());


        if (!newIsVisible)
        {
            displayedUnits.setText("");
        }
        // Displayed units stay disabled while undisclosed is ticked, even when the rules allow
        // them.
        displayedUnits.setDisable(!newIsVisible || undisclosed.isSelected());


        newIsVisible = orderPadFieldRules.supportsUndisclosed(selectedOrderDestination
                , selectedExchangeMarket
                , selectedValue
                , validity.getValue());

        if (!newIsVisible)
        {
            // Unticking here fires the undisclosed listener, which recomputes displayedUnits.
            // Without that, the field would stay disabled from the step above, which saw
            // undisclosed still ticked.
            undisclosed.setSelected(false);
        }
        undisclosed.setDisable(!newIsVisible);

        newIsVisible = orderPadFieldRules.supportsMinimumExecutionQuantity(selectedOrderDestination
                , selectedExchangeMarket
                , selectedValue
                , validity.getValue());

        if (!newIsVisible)
        {
            minimumExecutionQuantity.setText("");
        }
        minimumExecutionQuantity.setDisable(!newIsVisible);

        newIsVisible = orderPadFieldRules.supportsSingleFillMinimumQuantity(selectedOrderDestination
                , selectedExchangeMarket
                , selectedValue
                , validity.getValue());

        if (!newIsVisible)
        {
            singleFillMinimumQuantity.setSelected(false);
        }
        singleFillMinimumQuantity.setDisable(!newIsVisible);


        // Preference-only is judged without validity, unlike the other optional fields.
        newIsVisible = orderPadFieldRules.supportsPreferenceOnly(selectedOrderDestination
                , selectedExchangeMarket
                , selectedValue);

        if (!newIsVisible)
        {
            preferenceOnly.setSelected(false);
        }
        preferenceOnly.setDisable(!newIsVisible);
    }

    private void updateBuySell() {
        // Side styling on the order pane comes first, whichever side is selected.
        SideHelper.applySideStyles(orderPane, buyCheck, sellCheck);

        boolean sell = sellCheck.isSelected();
        if (sell) {
            // Selling enables the short-sell field only if the presenter allows short sells, and
            // always resets it to "0". Switching sides therefore discards a typed quantity:
            // entering 500 then toggling buy and back to sell leaves "0".
            shortSellQuantity.setDisable(!getPresenter().canExecuteShortSells());
            shortSellQuantity.setText("0");
        } else {
            shortSellQuantity.setDisable(true); // by default short sell quantity is disable
            shortSellQuantity.setText("");
        }
    }

    public void setShortSellEnabled(boolean enabled)
    {
        // Changes only the disabled state; the text is kept, and the next buy/sell change
        // recomputes the state anyway.
        shortSellQuantity.setDisable(!enabled);
    }

    public void destroy() {
        // After destroy both suggest boxes are null, so getTakenBy, setTakenBy, setPlacer and the
        // set*Searches methods must not be called again.
        takenBySuggestBox.destroy();
        placerSuggestBox.destroy();

        takenBySuggestBox = null;//Remove Reference
        placerSuggestBox = null;//Remove Reference
    }
}
