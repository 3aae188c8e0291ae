/*
 * Drives the order pad an operator uses to amend a working multi-leg order, as a JavaFX view whose
 * presenter reads and fills its controls through the getters. The constructor binds the FXML
 * controls, builds the placer suggest box and fills the order method, order type and validity
 * combos. It then hands the market data and trading dependencies to the legs widget in AMEND mode,
 * and ties the pay and receive buttons' disabled state to that widget's debit and credit flags.
 * The pay, receive and cancel handlers forward to the presenter's amendOrder with DEBIT or CREDIT,
 * or to cancel; destroy releases the legs widget and suggest box.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.opamendline;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.FocusUtil;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.trading.ClientTradingService;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OperatorComplianceView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OperatorInstructionHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.PermittedOrderTypesCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.instruction.InstructionWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.TMCLegsWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.button.TMCButtonView;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

/**
 * Exposes its controls through four view interfaces, so the presenter works on the same TextField
 * and Button instances shown on screen rather than on copied values.
 */
public class TMCOperatorWorkingAmendLineOrderPadView extends AbstractFXView<TMCOperatorWorkingAmendLineOrderPadPresenter> implements OrderView, OperatorComplianceView, TMCButtonView, HasButtonState {

    @FXML
    private TMCLegsWidget tmcLegsWidget;

    @FXML
    private TextField accountDetails;

    @FXML
    private TextField accountName;

    @FXML
    private TextField accountNumber;

    @FXML
    private Node buttonPane;

    @FXML
    private Button cancelButton;

    @FXML
    private Node orderDetailsPane;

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
    private Button amendPayButton;

    @FXML
    private Button amendReceiveButton;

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
    private RadioButton debitCheck;

    @FXML
    private RadioButton creditCheck;

    /**
     * Assigned in the constructor before configureOrderType reads it; moving that assignment below
     * the configure calls would leave the order type list reading a null cache.
     */
    private final PermittedOrderTypesCache permittedOrderTypesCache;

    private SuggestBox<String> placerSuggestBox;

    @Inject
    public TMCOperatorWorkingAmendLineOrderPadView(MarketData marketData, Provider<MessageBox> messageBoxProvider,
            ClientTradingService clientTradingService, PermittedOrderTypesCache permittedOrderTypesCache,
            Provider<ClientContext> clientContextProvider, InstrumentSubscriptionManager instrumentSubscriptionManager,
            InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
            ClientSettings clientSettings, PresenterFactory presenterFactory) {
        this.permittedOrderTypesCache = permittedOrderTypesCache;

        // The @FXML fields have no other assignment in this class, so every step below that
        // touches a control has to come after this binding call.
        initWidget(FXBinder.createAndBindUi(this));

        // Suggestions open in a popup after one typed character, with at most 15 shown;
        // forceSelection(false) lets the placer hold free text that matches no suggestion. The
        // searches are supplied later through setPlacerSearches.
        placerSuggestBox =
            new SuggestBoxBuilder(placer).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay()
                    .buildDisplay().forceSelection(false).<String

            >
        build ();

        configureOrderMethod();
        configureOrderType();

        configureValidity();

        // The constructor's market data, messaging, trading and settings dependencies go only to
        // the legs widget; the view itself keeps just the order types cache.
        tmcLegsWidget.init(marketData, messageBoxProvider, clientTradingService, clientContextProvider,
                instrumentPriceDataSubscriptionManager, instrumentSubscriptionManager, clientSettings, presenterFactory);
        tmcLegsWidget.setMode(TMCLegsWidget.Mode.AMEND);
        // Because the disable properties are bound, calling setDisable on these buttons directly
        // throws; their state has to change through the legs widget's debit and credit enabled
        // properties.
        amendPayButton.disableProperty().bind(Bindings.not(tmcLegsWidget.debitEnabledProperty()));

        amendReceiveButton.disableProperty().bind(Bindings.not(tmcLegsWidget.creditEnabledProperty()));

        // Shows day, month, two-digit year, then 24-hour hours and minutes, with no seconds.
        this.placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
        // The Date construction is woven by TimeProviderAspect to apply the server time offset
        this.placedDateTime.setDateValue((new Date()));

        // Replaces the first-item selection made in configureOrderMethod, so PHONE is the method
        // shown when the pad opens.
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);

        OperatorInstructionHelper.applyStyle(operatorInstructions);
    }

    private void configureOrderMethod() {
        // The list holds every OrderMethodTypeProxy constant in declaration order, so select(0)
        // picks the first declared one.
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter(new EnumStringConverter<OrderMethodTypeProxy>());
        orderMethod.getSelectionModel().select(0);
    }

    private void configureOrderType() {
        // Items are limited to the types the cache reports as permitted for SOR routing on ASX,
        // with LIMIT passed in as well.
        orderType.getItems().setAll(
                permittedOrderTypesCache.getData().onlyPermitted(OrderDestinationTypeProxy.SOR,
                        ExchangeMarket.ASX, Order.ClientOrderType.LIMIT));
        orderType.setConverter(new EnumStringConverter<Order.ClientOrderType>());
        // A ComboBox value need not be one of its items, so LIMIT is shown even if the permitted
        // list leaves it out.
        orderType.setValue(Order.ClientOrderType.LIMIT);
    }

    private void configureValidity() {
        // No default is chosen here, so validity stays empty until the presenter sets it.
        validity.getItems().setAll(Order.TimeValidityType.VALID_TMC_TYPES);
        validity.setConverter(new EnumStringConverter<Order.TimeValidityType>());
    }

    public void initFocus() {
        // Selecting all the text means the first keystroke replaces any existing quantity instead
        // of appending to it.
        FocusUtil.requestFocusAndSelectAll(units);
    }

    @Override
    public void setTakenByDisplayName(String takenByDisplayName) {
        takenBy.setText(takenByDisplayName);
    }

    @Override
    public void setPlacerSearches(List<SuggestBoxSearchCategory<String>> placerSearches) {
        placerSuggestBox.setSearches(placerSearches);
    }

    public void onCancel(ActionEvent actionEvent) {
        getPresenter().cancel();
    }

    public void onAmendPay(ActionEvent actionEvent) {

        // Pay maps to DEBIT, and receive below maps to CREDIT; both go to the same presenter
        // method.
        getPresenter().amendOrder(TransactionTypeProxy.DEBIT);
    }

    public void onAmendReceive(ActionEvent actionEvent) {

        getPresenter().amendOrder(TransactionTypeProxy.CREDIT);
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

    public PriceSpinner getPrice() {
        return price;
    }

    @Override
    public TextField getInstrumentId() {
        return instrumentId;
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
     * Goes through the suggest box rather than straight to the text field, so the box's own text
     * handling is kept in step.
     */
    public void setPlacer(String username) {
        placerSuggestBox.setText(username);
    }

    public ComboBox<OrderMethodTypeProxy> getOrderMethod() {
        return orderMethod;
    }

    @Override
    public DateTextField getPlacedDateTime() {
        return placedDateTime;
    }

    @Override
    public ButtonState getButtonState() {
        // Builds a new ButtonState on each call, wrapping the amend pay, amend receive and cancel
        // buttons in that order.
        return new ButtonState(amendPayButton, amendReceiveButton, cancelButton);
    }

    public InstructionWidget getInstructionWidget() {
        return instructionWidget;
    }

    public TextField getOperatorInstructions() {
        return operatorInstructions;
    }

    /**
     * Exposes the raw text, so listeners see every edit, including empty or non-numeric input.
     */
    public ObservableValue<String> unitsProperty() {
        return units.textProperty();
    }

    /**
     * Once placerSuggestBox is null, setPlacer and setPlacerSearches throw a NullPointerException,
     * so both must be called before destroy.
     */
    public void destroy() {
        tmcLegsWidget.destroy();
        placerSuggestBox.destroy();
        placerSuggestBox = null;
    }

    public void setOrderLegs(ObservableList<OrderLeg> orderLegs, Order.TransactionType transactionType, BigDecimal defaultPrice) {
        // The legs widget takes the legs, the side and the default price together; this view keeps
        // no copy of them.
        tmcLegsWidget.setOrderLegs(orderLegs, transactionType, defaultPrice);
    }

    public List<OrderLegProxy> getOrderLegs() {
        return tmcLegsWidget.getOrderLegs();
    }

    public void setShortSellEnabled(boolean shortSellEnabled) {
        // The flag is inverted because the control takes a disable flag: passing true enables the
        // short sell quantity field.
        shortSellQuantity.setDisable(!shortSellEnabled);
    }

    @Override
    public Button getReceiveButton() {
        return amendReceiveButton;
    }

    @Override
    public Button getPayButton() {
        return amendPayButton;
    }

    @Override
    public RadioButton getCreditCheck() {
        return creditCheck;
    }

    @Override
    public RadioButton getDebitCheck() {
        return debitCheck;
    }

    /**
     * A null instrument goes to the price spinner as is, and a null id goes to the legs widget, so
     * both must accept a cleared instrument.
     */
    public void setInstrument(Instrument instrument) {
        price.setInstrument(instrument);
        tmcLegsWidget.setInstrumentId(instrument != null ? instrument.getInstrumentId() : null);
    }
}
