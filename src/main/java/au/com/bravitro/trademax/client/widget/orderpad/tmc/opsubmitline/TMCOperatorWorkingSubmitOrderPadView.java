/*
 * A JavaFX view for an operator order pad that builds its controls from FXML, fills the order
 * method, order type and validity choices, and hands leg editing to a TMCLegsWidget in AMEND mode.
 * The pay and receive buttons are bound so that each is enabled only while the legs widget reports
 * debit or credit as enabled, and clicking them asks the presenter to submit with DEBIT or CREDIT.
 * The presenter reads and writes the form through the getters and setters. destroy must come last:
 * it releases the legs widget and the placer suggest box, after which the placer methods no longer
 * work.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.opsubmitline;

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
 * TMC Operator Working Submit OrderPadView.
 */
public class TMCOperatorWorkingSubmitOrderPadView extends AbstractFXView<TMCOperatorWorkingSubmitOrderPadPresenter> implements OrderView, OperatorComplianceView, TMCButtonView, HasButtonState {

    /**
     * Injected by FXBinder and only usable after the constructor has called init on it.
     */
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
    private Button submitPayButton;
    @FXML
    private Button submitReceiveButton;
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
     * Supplies the permitted order types. It is assigned before configureOrderType runs, because
     * that method reads it.
     */
    private final PermittedOrderTypesCache permittedOrderTypesCache;

    /**
     * Created in the constructor and set to null by destroy, so setPlacer and setPlacerSearches
     * must not be called after destroy.
     */
    private SuggestBox<String> placerSuggestBox;

    @Inject
    public
    TMCOperatorWorkingSubmitOrderPadView(final MarketData marketData, final Provider<MessageBox> messageBoxProvider, final ClientTradingService clientTradingService, final PermittedOrderTypesCache permittedOrderTypesCache, final Provider<ClientContext> clientContextProvider, final InstrumentSubscriptionManager instrumentSubscriptionManager, final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
                                                final ClientSettings clientSettings,
                                                final PresenterFactory presenterFactory) {


        this.permittedOrderTypesCache = permittedOrderTypesCache;

        // The @FXML fields are null until this binding runs, so every step below that touches a
        // control has to come after it.
        initWidget(FXBinder.createAndBindUi(this));


        // Suggestions start after one typed character and at most 15 show in a popup.
        // forceSelection(false) lets the placer field keep free text that matches no suggestion.
        placerSuggestBox = new SuggestBoxBuilder(placer).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();

        configureOrderMethod();
        configureOrderType();
        configureValidity();

        tmcLegsWidget.init(marketData, messageBoxProvider, clientTradingService, clientContextProvider, instrumentPriceDataSubscriptionManager, instrumentSubscriptionManager, clientSettings, presenterFactory);
        // The legs widget needs init with its services before its mode is set or its properties
        // are read.
        tmcLegsWidget.setMode(TMCLegsWidget.Mode.AMEND);
        // Because disableProperty is bound here, calling setDisable directly on either submit
        // button would throw in JavaFX. Enabling is controlled only by the legs widget's debit and
        // credit properties.
        submitPayButton.disableProperty().bind(Bindings.not(tmcLegsWidget.debitEnabledProperty()));
        submitReceiveButton.disableProperty().bind(Bindings.not(tmcLegsWidget.creditEnabledProperty()));


        // Shows day/month/two-digit year with 24-hour time to the minute, so seconds are not
        // displayed. For example, 5 March at 14:07:33 shows as 05/03/yy 14:07.
        this.placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
        // TimeProviderAspect shifts this date by the server time offset
        this.placedDateTime.setDateValue(new Date());


        // Overrides the index-0 selection made in configureOrderMethod, so PHONE is the starting
        // method whatever the enum order.
        this.orderMethod.setValue(OrderMethodTypeProxy.PHONE);

        OperatorInstructionHelper.applyStyle(operatorInstructions);
    }

    private void configureOrderMethod() {
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter(new EnumStringConverter<OrderMethodTypeProxy>());
        // Picks the first enum constant. The constructor later replaces this with PHONE.
        orderMethod.getSelectionModel().select(0);
    }

    private void configureOrderType() {
        // setAll replaces any earlier items with the cache's filtered list for SOR, ASX and LIMIT.
        // No value is selected, so the combo starts empty.
        orderType.getItems().setAll(permittedOrderTypesCache.getData().onlyPermitted(OrderDestinationTypeProxy.SOR, ExchangeMarket.ASX, Order.ClientOrderType.LIMIT));
        orderType.setConverter(new EnumStringConverter<Order.ClientOrderType>());
    }

    private void configureValidity() {
        // Replaces the items with VALID_TMC_TYPES and leaves the selection empty.
        validity.getItems().setAll(Order.TimeValidityType.VALID_TMC_TYPES);
        validity.setConverter(new EnumStringConverter<Order.TimeValidityType>());
    }

    /**
     * Selecting all the text means the first keystroke overwrites the units value instead of
     * appending to it.
     */
    public void initFocus() {
        FocusUtil.requestFocusAndSelectAll(units);
    }

    @Override
    public void setPlacerSearches(List<SuggestBoxSearchCategory<String>> placerSearches) {
        // Uses the suggest box built in the constructor, so this throws a NullPointerException
        // once destroy has run.
        this.placerSuggestBox.setSearches(placerSearches);
    }

    @Override
    public void setTakenByDisplayName(String takenByDisplayName) {
        this.takenBy.setText(takenByDisplayName);
    }

    public void onCancel(ActionEvent actionEvent) {
        getPresenter().cancel();
    }

    /**
     * The pay button submits a DEBIT transaction.
     */
    public void onSubmitPay(ActionEvent actionEvent) {
        getPresenter().submitOrder(TransactionTypeProxy.DEBIT);
    }

    /**
     * The receive button submits a CREDIT transaction.
     */
    public void onSubmitReceive(ActionEvent actionEvent) {
        getPresenter().submitOrder(TransactionTypeProxy.CREDIT);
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
     * Goes through the suggest box rather than the TextField, so the box keeps its own state in
     * step with the shown text.
     */
    public void setPlacer(String value) {
        placerSuggestBox.setText(value);
    }

    public ComboBox<OrderMethodTypeProxy> getOrderMethod() {
        return orderMethod;
    }

    @Override
    public DateTextField getPlacedDateTime() {
        return placedDateTime;
    }

    public ObservableValue<String> unitsProperty() {
        return units.textProperty();
    }

    @Override
    public ButtonState getButtonState() {
        // Builds a new ButtonState on each call, wrapping the pay, receive and cancel buttons in
        // that order.
        return new ButtonState(submitPayButton, submitReceiveButton, cancelButton);
    }


    public InstructionWidget getInstructionWidget() {
        return instructionWidget;
    }

    public TextField getOperatorInstructions() {
        return operatorInstructions;
    }

    /**
     * Tears down the legs widget and then the suggest box. The field is nulled, so a second call
     * would fail on placerSuggestBox.destroy().
     */
    public void destroy() {
        tmcLegsWidget.destroy();
        placerSuggestBox.destroy();
        placerSuggestBox = null;
    }

    /**
     * The price goes only to the legs widget. The price spinner on the form is not changed here.
     */
    public void setOrderLegs(ObservableList<OrderLeg> legs, Order.TransactionType orderTransactionType, BigDecimal price) {
        tmcLegsWidget.setOrderLegs(legs, orderTransactionType, price);

    }

    /**
     * Reads the legs back from the widget, so the result reflects any edits made there.
     */
    public List<OrderLegProxy> getOrderLegs() {
        return tmcLegsWidget.getOrderLegs();
    }

    /**
     * Only toggles whether the field can be edited. Any quantity already typed stays in the field
     * when it is disabled.
     */
    public void setShortSellEnabled(boolean enabled) {
        shortSellQuantity.setDisable(!enabled);
    }

    @Override
    public Button getReceiveButton() {
        return submitReceiveButton;
    }

    @Override
    public Button getPayButton() {
        return submitPayButton;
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
     * A null instrument is passed as it stands to the price spinner, while the legs widget gets a
     * null id instead of dereferencing it.
     */
    public void setInstrument(Instrument instrument) {
        price.setInstrument(instrument);
        tmcLegsWidget.setInstrumentId(instrument != null ? instrument.getInstrumentId() : null);

    }
}
