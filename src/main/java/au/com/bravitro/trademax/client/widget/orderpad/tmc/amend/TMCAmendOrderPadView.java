/*
 * Builds the JavaFX form for amending a TMC order and routes its button actions to
 * TMCAmendOrderPadPresenter. The constructor binds the FXML controls, sets up two suggest boxes
 * and the order method, order type and validity combos, and hands the injected services to
 * TMCLegsWidget in AMEND mode. The pay and receive buttons share state with the legs widget: their
 * disabled flags are bound to its debit and credit enabled properties. The presenter reads and
 * writes the form through the getters. destroy() tears down the legs widget and both suggest
 * boxes, so the view must not be used afterwards.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.amend;

import au.com.bravitro.trademax.client.domain.UserProxy;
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
import au.com.bravitro.trademax.client.search.TakenBySuggestBoxSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.settings.ClientSettings;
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
import au.com.bravitro.trademax.client.widget.orderpad.shared.ComplianceView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.advice.AdviceWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderTypeStringConverter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.PermittedOrderTypesCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.settlement.SettlementWidget;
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
 * Implements the order, compliance, TMC button and button-state views by handing out its own FXML
 * controls. The only logic it adds is the suggest boxes and the setup of the combos.
 */
public class TMCAmendOrderPadView extends AbstractFXView<TMCAmendOrderPadPresenter> implements
    OrderView, ComplianceView, TMCButtonView, HasButtonState {

    @FXML
    private AdviceWidget adviceWidget;

    @FXML
    private SettlementWidget settlementWidget;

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
    private RadioButton debitCheck;

    @FXML
    private RadioButton creditCheck;

    /**
     * Kept as a field only because configureOrderType() reads it during construction.
     */
    private final PermittedOrderTypesCache permittedOrderTypesCache;

    /**
     * Not final, because destroy() sets both suggest boxes to null.
     */
    private SuggestBox<UserProxy> takenBySuggestBox;

    private SuggestBox<String> placerSuggestBox;

    @Inject
    public TMCAmendOrderPadView(MarketData marketData,
        Provider<MessageBox> messageBoxProvider, ClientTradingService clientTradingService,
        PermittedOrderTypesCache permittedOrderTypesCache,
        Provider<ClientContext> clientContextProvider,
        InstrumentSubscriptionManager instrumentSubscriptionManager,
        InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
        ClientSettings clientSettings,
        PresenterFactory presenterFactory) {

        super();
        // Must be assigned before configureOrderType() runs a few lines below, or that call would
        // dereference null.
        this.permittedOrderTypesCache = permittedOrderTypesCache;

        // Fills every @FXML field. Each later step reads those controls, so nothing that touches
        // them may move above this call.
        initWidget(FXBinder.createAndBindUi(this));

        // Both boxes show up to 15 popup suggestions after one typed character. The placer box
        // differs only by forceSelection(false), which the taken-by box leaves at the builder's
        // default.
        takenBySuggestBox = new SuggestBoxBuilder(takenBy).visibleSuggestions(15)
            .minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().build();
        placerSuggestBox = new SuggestBoxBuilder(placer).visibleSuggestions(15)
            .minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().forceSelection(
            false).build();

        configureOrderMethod();
        configureOrderType();
        configureValidity();
        // The services injected into the constructor are used only here. The view keeps none of
        // them and relies on the legs widget for pricing and subscriptions.
        tmcLegsWidget.init(marketData, messageBoxProvider, clientTradingService,
            clientContextProvider, instrumentPriceDataSubscriptionManager,
            instrumentSubscriptionManager, clientSettings, presenterFactory);
        tmcLegsWidget.setMode(TMCLegsWidget.Mode.AMEND);

        // Pay is enabled only while the legs widget reports debit as enabled, and receive only
        // while it reports credit. Because disableProperty is bound, calling setDisable on these
        // buttons anywhere else throws in JavaFX; change the legs widget's properties instead.
        amendPayButton.disableProperty().bind(Bindings.not(tmcLegsWidget.debitEnabledProperty()));
        amendReceiveButton.disableProperty().bind(
            Bindings.not(tmcLegsWidget.creditEnabledProperty()));
        
        // Set Date Format
        placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
        // The TimeProviderAspect shifts this date to server time
        placedDateTime.setDateValue(new Date());
    }

    private void configureOrderMethod() {
        // Offers every order method constant and preselects PHONE, so a new amend starts with a
        // value.
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter(new EnumStringConverter<OrderMethodTypeProxy>());
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);
    }

    private void configureOrderType() {
        // Lists only the types the cache permits for the SOR destination on ASX, with LIMIT as the
        // third argument. The list is filled only here, so later changes to the cache data do not
        // reach this combo.
        orderType.getItems().setAll(
            permittedOrderTypesCache.getData().onlyPermitted(OrderDestinationTypeProxy.SOR,
            ExchangeMarket.ASX, Order.ClientOrderType.LIMIT));
        orderType.setConverter(new OrderTypeStringConverter(ExchangeMarket.ASX));
    }

    private void configureValidity() {
        // Unlike the order method, no default is selected, so the validity stays null until the
        // presenter or the user sets one.
        validity.getItems().setAll(Order.TimeValidityType.VALID_TMC_TYPES);
        validity.setConverter(new EnumStringConverter<Order.TimeValidityType>());
    }

    /**
     * Starts keyboard entry in the placer field rather than the first control in the layout.
     */
    public void initFocus() {
        placer.requestFocus();
    }

    @Override
    public void setTakenBySearches(List<SuggestBoxSearchCategory<UserProxy>> takenBySearches) {
        takenBySuggestBox.setSearches(takenBySearches);
    }

    @Override
    public void setPlacerSearches(List<SuggestBoxSearchCategory<String>> placerSearches) {
        placerSuggestBox.setSearches(placerSearches);
    }

    /**
     * Forwards to the presenter and leaves the view's own state untouched.
     */
    public void onCancel(ActionEvent event) {
        getPresenter().cancel();
    }

    /**
     * Pay maps to DEBIT, matching the debit-enabled binding on this button.
     */
    public void onAmendPay(ActionEvent event) {
        getPresenter().amendOrder(TransactionTypeProxy.DEBIT);
    }

    /**
     * Receive maps to CREDIT, matching the credit-enabled binding on this button.
     */
    public void onAmendReceive(ActionEvent event) {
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
    public UserProxy getTakenBy() {
        // Returns the selected user, not the typed text, so text the user typed without picking a
        // suggestion does not come back here.
        return takenBySuggestBox.getSelectedObject();
    }

    @Override
    public void setTakenBy(UserProxy takenBy) {
        // Null clears the selection. A user is wrapped in a TakenBySuggestion so the box holds it
        // as if it had been picked from the list.
        takenBySuggestBox.setSelectedSuggestion(
            takenBy != null ? new TakenBySuggestBoxSearch.TakenBySuggestion(takenBy, 0f) : null);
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

    /**
     * Exposes the raw text, so listeners receive unparsed strings, including empty or non-numeric
     * input.
     */
    public ObservableValue<String> unitsProperty() {
    	return units.textProperty();
    }
    
    @Override
    public ButtonState getButtonState() {
    	// Builds a new ButtonState on each call around the same three buttons, so callers see the
    	// current controls and no cached copy.
    	return new ButtonState(amendPayButton, amendReceiveButton, cancelButton);
    }
    
    /**
     * The legs widget is destroyed first, then both suggest boxes. After the fields are set to
     * null, getTakenBy, setTakenBy and the set...Searches methods throw NullPointerException.
     */
    public void destroy() {
        tmcLegsWidget.destroy();

        takenBySuggestBox.destroy();
        placerSuggestBox.destroy();
        takenBySuggestBox = null;
        placerSuggestBox = null;
    }

    public void setOrderLegs(
        ObservableList<OrderLeg> orderLegs, Order.TransactionType transactionType, BigDecimal price) {

        // The legs, the transaction type and the price are passed to the legs widget as given, and
        // this view stores none of them.
        tmcLegsWidget.setOrderLegs(orderLegs, transactionType, price);
    }

    /**
     * Reads the legs back from the widget, so the result reflects any edits made in it.
     */
    public List<OrderLegProxy> getOrderLegs() {
        return tmcLegsWidget.getOrderLegs();
    }

    public void setShortSellEnabled(boolean enabled) {
        // The flag is inverted because JavaFX uses a disable flag: passing false greys out the
        // short sell quantity field.
        shortSellQuantity.setDisable(!enabled);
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

    public void setInstrument(Instrument instrument) {
        // The price spinner gets the whole instrument, while the legs widget gets only its ID.
        // Passing null clears both: the spinner gets null and the widget gets a null ID.
        price.setInstrument(instrument);
        tmcLegsWidget.setInstrumentId(instrument != null ? instrument.getInstrumentId() : null);
    }
}
