/*
 * Builds the form controls for a TMC tick order pad and exposes them to its presenter, which reads
 * and writes them through the getters and setters here. The constructor binds the FXML, wraps the
 * taken-by and placer text fields in suggest boxes, and fills the order method, order type and
 * validity combo boxes. It then hands the injected services to the legs widget in TICK mode and
 * stamps the placed date through the time provider aspect. Button handlers forward to the
 * presenter's cancel and tickOrder. destroy releases the legs widget and both suggest boxes.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.tick;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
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
import au.com.bravitro.trademax.client.widget.orderpad.shared.settlement.SettlementWidget;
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

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * TMC tick order pad form view
 */
public class TMCTickOrderPadView extends AbstractFXView<TMCTickOrderPadPresenter> implements OrderView, ComplianceView, HasButtonState {


    @FXML private AdviceWidget adviceWidget;
    @FXML private SettlementWidget settlementWidget;
    @FXML private TMCLegsWidget tmcLegsWidget;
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
    @FXML private Button tickOrderButton;
    @FXML private DateTextField placedDateTime;
    @FXML private TextField units;
    @FXML private ComboBox<Order.TimeValidityType> validity;
    @FXML private RadioButton debitCheck;
    @FXML private RadioButton creditCheck;


    /**
     * Read only once, when the order type choices are built during construction.
     */
    private final PermittedOrderTypesCache permittedOrderTypesCache;
    /**
     * Wraps the takenBy text field; the selected UserProxy, not the typed text, is what getTakenBy
     * returns. Set to null by destroy.
     */
    private SuggestBox<UserProxy> takenBySuggestBox;
    /**
     * Wraps the placer text field; set to null by destroy.
     */
    private SuggestBox<String> placerSuggestBox;
    /**
     * Static descriptor of the java.util.Date constructor call, used to build the join point
     * handed to the time provider aspect.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        // Fills ajc$tjp_0 when the class loads, so the descriptor exists before any constructor
        // builds its join point from it.
        ajc$preClinit();
    }

    @Inject
    public TMCTickOrderPadView(MarketData marketData, Provider<MessageBox> messageBoxProvider, ClientTradingService clientTradingService,
                               PermittedOrderTypesCache permittedOrderTypesCache, Provider<ClientContext> clientContextProvider, InstrumentSubscriptionManager instrumentSubscriptionManager,
                               InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager, ClientSettings clientSettings, PresenterFactory presenterFactory) {
        // Must be assigned before configureOrderType runs, because that method reads the cache.
        this.permittedOrderTypesCache = permittedOrderTypesCache;

        // Every later step uses the FXML-bound controls, so creating and binding the UI has to
        // come first.
        initWidget(FXBinder.createAndBindUi(this));

        // Shows up to 15 suggestions as a popup once at least one character is typed.
        takenBySuggestBox = new SuggestBoxBuilder<UserProxy>(takenBy)
                .visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().build();
        // Same settings as the taken-by box, but forceSelection(false) lets the placer keep typed
        // text that matches no suggestion.
        placerSuggestBox = new SuggestBoxBuilder<String>(placer).visibleSuggestions(15).minimumNumberOfCharacters(1)
                .popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();

        configureOrderMethod();
        configureOrderType();
        configureValidity();
        // The view keeps none of these services itself; they are only passed through to the legs
        // widget.
        tmcLegsWidget.init(marketData, messageBoxProvider, clientTradingService, clientContextProvider, instrumentPriceDataSubscriptionManager,
                instrumentSubscriptionManager, clientSettings, presenterFactory);
        tmcLegsWidget.setMode(TMCLegsWidget.Mode.TICK);

        // Minute precision with a two-digit year; the aspect-adjusted value below is shown in this
        // format.
        placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
        // the current date is passed through the time provider aspect to apply the server time offset
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, null);
        placedDateTime.setDateValue((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
                new TMCTickOrderPadView$AjcClosure1(new Object[] {this, point}).linkClosureAndJoinPoint(4096)));

        //default to Phone
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);
    }

    private void configureOrderMethod() {
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter(new EnumStringConverter<OrderMethodTypeProxy>());
        // Picks the first enum value; the constructor replaces this afterwards with PHONE.
        orderMethod.getSelectionModel().select(0);
    }

    private void configureOrderType() {
        // Restricts the choices to the types the cache permits for the SOR destination on ASX,
        // with LIMIT passed as the third argument.
        orderType.getItems().setAll(permittedOrderTypesCache.getData().onlyPermitted(OrderDestinationTypeProxy.SOR, ExchangeMarket.ASX,
                Order.ClientOrderType.LIMIT));

        // Labels are rendered for ASX, matching the market the list was filtered for.
        orderType.setConverter(new OrderTypeStringConverter(ExchangeMarket.ASX));
        // LIMIT is set as the value even if the filtered list does not contain it.
        orderType.setValue(Order.ClientOrderType.LIMIT);
    }

    private void configureValidity() {
        // No default is selected, so validity starts empty until the user or presenter sets it.
        validity.getItems().setAll(Order.TimeValidityType.VALID_TMC_TYPES);
        validity.setConverter(new EnumStringConverter<Order.TimeValidityType>());
    }


    /**
     * Puts the cursor on the placer field.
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

    @SuppressWarnings("unused")
    public void onCancel(ActionEvent event) {
        getPresenter().cancel();
    }

    @SuppressWarnings("unused")
    public void onTickOrder(ActionEvent actionEvent) {
        getPresenter().tickOrder();
    }

    public Button getTickOrderButton() {
        return tickOrderButton;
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
        return takenBySuggestBox.getSelectedObject();
    }

    @Override
    public void setTakenBy(UserProxy takenBy) {
        // A null user clears the selection; otherwise the user is wrapped in a TakenBySuggestion
        // with a fixed 0.0F second argument.
        takenBySuggestBox.setSelectedSuggestion(takenBy == null ? null : new TakenBySuggestBoxSearch.TakenBySuggestion(takenBy, 0.0F));
    }

    public TextField getOpInstruction() {
        return opInstruction;
    }

    public TextField getPlacer() {
        return placer;
    }

    public ComboBox<OrderMethodTypeProxy> getOrderMethod() {
        return orderMethod;
    }

    public DateTextField getPlacedDateTime() {
        return placedDateTime;
    }

    public AdviceWidget getAdviceWidget() {
        return adviceWidget;
    }

    public SettlementWidget getSettlementWidget() {
        return settlementWidget;
    }

    @Override
    public ButtonState getButtonState() {
        // A new ButtonState pairing the tick and cancel buttons is built on every call.
        return new ButtonState(tickOrderButton, cancelButton);
    }

    /**
     * Must be the last call on this view: afterwards the suggest-box fields are null, so the
     * taken-by and placer methods, and a second destroy, would dereference null.
     */
    public void destroy() {
        tmcLegsWidget.destroy();
        takenBySuggestBox.destroy();
        placerSuggestBox.destroy();
        takenBySuggestBox = null;
        placerSuggestBox = null;
    }

    /**
     * Legs, transaction type and gross value go straight to the legs widget; the view keeps no
     * copy.
     */
    public void setOrderLegs(ObservableList<OrderLeg> orderLegs, Order.TransactionType transactionType, BigDecimal grossValue) {
        tmcLegsWidget.setOrderLegs(orderLegs, transactionType, grossValue);
    }

    public RadioButton getCreditCheck() {
        return creditCheck;
    }

    public RadioButton getDebitCheck() {
        return debitCheck;
    }

    /**
     * The instrument goes to the legs widget, not into the instrumentId text field.
     */
    public void setInstrumentId(InstrumentId instrumentId) {
        tmcLegsWidget.setInstrumentId(instrumentId);
    }

    /**
     * The body the closure runs: it creates the plain current Date, which the time provider aspect
     * then receives.
     */
    static final Date init$_aroundBody0(TMCTickOrderPadView view, JoinPoint point) {
        return new Date();
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory("TMCTickOrderPadView.java", TMCTickOrderPadView.class);
        // Describes the java.util.Date constructor call as a constructor-call join point for this
        // class's source file.
        ajc$tjp_0 = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""),
                160);
    }

}
