/*
 * A JavaFX order-pad view for entering a tick line against a TMC order, built from FXML and handed
 * to a TMCWorkingTickLineOrderPadPresenter. The constructor binds the FXML fields first, wraps the
 * taken-by and placer fields in suggest boxes, fills the order method, order type and validity
 * combo boxes, and starts the legs widget in TICK mode. After that the presenter drives the view:
 * the cancel and tick-line buttons call back into it, and it reads or fills the form through the
 * getters and setters. destroy releases the legs widget and both suggest boxes, then nulls the
 * suggest-box fields, so the taken-by and placer methods cannot be used after it.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.tickline;

import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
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
import au.com.bravitro.trademax.client.widget.orderpad.shared.advice.AdviceWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderTypeStringConverter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.PermittedOrderTypesCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.TMCLegsWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

public class TMCWorkingTickLineOrderPadView extends AbstractFXView<TMCWorkingTickLineOrderPadPresenter> implements OrderView, ComplianceView, HasButtonState {

    @FXML private AdviceWidget adviceWidget;
    @FXML private TMCLegsWidget tmcLegsWidget;

    /**
     * Read only by configureOrderType, which the constructor calls, so it must be assigned before
     * that call.
     */
    private final PermittedOrderTypesCache permittedOrderTypesCache;

    // NOTE: Injected via FXML

    @FXML private TextField accountDetails;
    @FXML private TextField accountName;
    @FXML private TextField accountNumber;
    @FXML private Node buttonPane;
    @FXML private Button cancelButton;
    @FXML private TextField opInstruction;
    @FXML private Node orderDetailsPane;
    @FXML private ComboBox<OrderMethodTypeProxy> orderMethod;
    @FXML private TextField placer;
    @FXML private TextField takenBy;
    @FXML private ComboBox<Order.ClientOrderType> orderType;
    @FXML private TextField price;
    @FXML private TextField instrumentId;
    @FXML private Button tickLineButton;
    @FXML private DateTextField placedDateTime;
    @FXML private TextField units;
    @FXML
    private ComboBox<Order.TimeValidityType> validity;
    @FXML private RadioButton debitCheck;
    @FXML private RadioButton creditCheck;

    private SuggestBox<UserProxy> takenBySuggestBox;
    private SuggestBox<String> placerSuggestBox;

    @Inject
    public TMCWorkingTickLineOrderPadView(MarketData marketData,
                                          Provider<MessageBox> messageBoxProvider,
                                          ClientTradingService clientTradingService,
                                          PermittedOrderTypesCache permittedOrderTypesCache,
                                          Provider<ClientContext> clientContextProvider,
                                          InstrumentSubscriptionManager instrumentSubscriptionManager,
                                          InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
                                          ClientSettings clientSettings,
                                          PresenterFactory presenterFactory) {
        // Must come before configureOrderType further down, which reads this field while the
        // constructor is still running.
        this.permittedOrderTypesCache = permittedOrderTypesCache;

        // The @FXML fields are null until this binding runs, so the suggest boxes, combo boxes and
        // legs widget can only be set up after it.
        initWidget(FXBinder.createAndBindUi(this));

        // Shows up to 15 suggestions in a popup once one character is typed; getTakenBy reads this
        // box's selected object rather than the field's text.
        takenBySuggestBox = new SuggestBoxBuilder<UserProxy>(takenBy)
                .visibleSuggestions(15)
                .minimumNumberOfCharacters(1)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .build();

        // Same display settings as taken-by, but forceSelection(false) is set here, in line with
        // placer being a String that setPlacer fills as plain text.
        placerSuggestBox =  new SuggestBoxBuilder<String>(placer)
                .visibleSuggestions(15)
                .minimumNumberOfCharacters(1)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .forceSelection(false)
                .build();

        // Validity gets its items here but no selected value, so it starts empty until something
        // sets it.
        configureOrderMethod();
        configureOrderType();
        configureValidity();

        tmcLegsWidget.init(marketData, messageBoxProvider, clientTradingService, clientContextProvider, instrumentPriceDataSubscriptionManager, instrumentSubscriptionManager, clientSettings, presenterFactory);
        // TICK mode is what makes the shared legs widget serve this tick-line pad.
        tmcLegsWidget.setMode(TMCLegsWidget.Mode.TICK);

        // Minutes are the finest unit shown; for example, a time of 9:05:42 am on 3 March 2021
        // displays as 03/03/21 09:05.
        placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
        // TimeProviderAspect is woven around this new Date() and offsets it to server time.
        placedDateTime.setDateValue(new Date());

        // Set default.
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);
    }

    private void configureOrderMethod() {
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter(new EnumStringConverter<>());
        // This index-0 choice is provisional, because the constructor sets PHONE afterwards, so
        // the starting method is PHONE whatever the enum order is.
        orderMethod.getSelectionModel().select(0);
    }

    private void configureOrderType() {
        // The choices are whatever the permitted-types cache returns for the SOR destination on
        // ASX, with LIMIT also passed in, and they replace any items already there.
        orderType.getItems().setAll(
                    permittedOrderTypesCache
                            .getData()
                            .onlyPermitted(
                                    OrderDestinationTypeProxy.SOR,
                                    ExchangeMarket.ASX,
                                    Order.ClientOrderType.LIMIT));

        // Uses ASX labels to match the market the list was filtered for.
        orderType.setConverter(new OrderTypeStringConverter(ExchangeMarket.ASX));
        // Starts the pad on LIMIT, the same type that is passed to the filter above.
        orderType.setValue(Order.ClientOrderType.LIMIT);
    }

    private void configureValidity() {
        // Only the VALID_TMC_TYPES subset is offered, not every validity type.
        validity.getItems().setAll(Order.TimeValidityType.VALID_TMC_TYPES);
        validity.setConverter(new EnumStringConverter<>());
    }

    /**
     * Gives the placer field the keyboard focus, since it is the first field filled in.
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
     * FXML action handler; the event is ignored and the presenter handles the cancel.
     */
    public void onCancel(ActionEvent actionEvent) {
        getPresenter().cancel();
    }

    /**
     * FXML action handler for tickLineButton; the presenter does the work.
     */
    public void onTickLine(ActionEvent actionEvent) {
        getPresenter().tickLine();
    }

    public Button getTickLineButton() {
        return tickLineButton;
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

    public TextField getPrice() {
        return price;
    }

    @Override
    public TextField getInstrumentId() {
        return instrumentId;
    }

    public TextField getUnits() {
        return units;
    }

    public ComboBox<Order.TimeValidityType> getValidity() {
        return validity;
    }

    public ComboBox<Order.ClientOrderType> getOrderType() {
        return orderType;
    }

    @Override
    public UserProxy getTakenBy() {
        // Returns the object chosen in the suggest box, not the text typed in the field.
        return takenBySuggestBox.getSelectedObject();
    }

    @Override
    public void setTakenBy(final UserProxy takenBy) {
        // A null user clears the selection; any other user is wrapped in a TakenBySuggestion with
        // 0 as its second argument, so the box can show it as chosen.
        takenBySuggestBox.setSelectedSuggestion(takenBy != null ? new TakenBySuggestBoxSearch.TakenBySuggestion(takenBy, 0) : null);
    }

    public TextField getOpInstruction() {
        return opInstruction;
    }

    @Override
    public TextField getPlacer() {
        return placer;
    }

    public void setPlacer(final String placer) {
        // Sets the text through the suggest box rather than the raw TextField.
        placerSuggestBox.setText(placer);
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

    @Override
    public ButtonState getButtonState() {
        // Makes a new ButtonState on each call, wrapping the tick-line and cancel buttons in that
        // order.
        return new ButtonState(tickLineButton, cancelButton);
    }

    public void destroy() {
        // Each child is destroyed before its reference is dropped; the legs widget keeps its
        // reference, while the two suggest boxes are nulled below.
        tmcLegsWidget.destroy();
        takenBySuggestBox.destroy();
        placerSuggestBox.destroy();

        // After this, getTakenBy, setTakenBy and setPlacer and both set-searches methods throw
        // NullPointerException.
        takenBySuggestBox = null;
        placerSuggestBox = null;
    }

    /**
     * Passes the legs, transaction type and price straight to the legs widget, which displays
     * them.
     */
    public void setOrderLegs(ObservableList<OrderLeg> orderLegs, Order.TransactionType tmcTransactionType, BigDecimal price) {
        tmcLegsWidget.setOrderLegs(orderLegs, tmcTransactionType, price);
    }

    public RadioButton getDebitCheck() {
        return debitCheck;
    }

    public RadioButton getCreditCheck() {
        return creditCheck;
    }

    /**
     * Goes to the legs widget; the instrumentId text field returned by getInstrumentId is not
     * changed here.
     */
    public void setInstrumentId(InstrumentId instrumentId) {
        tmcLegsWidget.setInstrumentId(instrumentId);
    }
}
