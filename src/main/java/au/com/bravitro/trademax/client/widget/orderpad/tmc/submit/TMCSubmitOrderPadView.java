/*
 * Drives the form for submitting a TMC order, with details of the order and its legs. The
 * constructor builds the controls from FXML, hands the collaborators to the embedded legs widget
 * and puts that widget in AMEND mode. It then makes the pay and receive buttons follow the
 * widget's debit and credit properties and fills the order-type and validity choices. The
 * presenter reads and drives the controls through the getters, and each button press calls the
 * presenter. Steps must run in order: the cache field before configureOrderType, and UI binding
 * before any control is touched.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.submit;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.trading.ClientTradingService;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OperatorInstructionHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.PermittedOrderTypesCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.TMCLegsWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.button.TMCButtonView;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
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
import javafx.util.StringConverter;

public class TMCSubmitOrderPadView extends AbstractFXView<TMCSubmitOrderPadPresenter> implements OrderView,
        TMCButtonView, HasButtonState {

    @FXML
    private TMCLegsWidget tmcLegsWidget;

    //Order Details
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
    private Node orderDetailsPane;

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
    private TextField units;


    @FXML
    private TextField shortSellQuantity;

    @FXML
    private ComboBox<Order.TimeValidityType> validity;


    //Credit/Debit check buttons

    @FXML
    private RadioButton debitCheck;

    @FXML
    private RadioButton creditCheck;

    /**
     * Read only once, in configureOrderType, so later changes to the cache do not reach the
     * order-type list of an open pad.
     */
    private final PermittedOrderTypesCache permittedOrderTypesCache;

    @Inject
    public TMCSubmitOrderPadView(MarketData marketData, Provider<MessageBox> messageBoxProvider, ClientTradingService clientTradingService,
                                 PermittedOrderTypesCache permittedOrderTypesCache, Provider<ClientContext> clientContextProvider,
                                 InstrumentSubscriptionManager instrumentSubscriptionManager, InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
                                 ClientSettings clientSettings, PresenterFactory presenterFactory) {
        // Must be assigned before configureOrderType below, which reads it.
        this.permittedOrderTypesCache = permittedOrderTypesCache;
        // Binding the FXML fills the @FXML fields; everything below dereferences them and would
        // fail with a NullPointerException if this moved later.
        initWidget(FXBinder.createAndBindUi(this));

        tmcLegsWidget.init(marketData, messageBoxProvider, clientTradingService, clientContextProvider, instrumentPriceDataSubscriptionManager,
                instrumentSubscriptionManager, clientSettings, presenterFactory);

        tmcLegsWidget.setMode(TMCLegsWidget.Mode.AMEND);

        // A bound disable property follows the legs widget: pay is enabled only while debit is
        // enabled, receive only while credit is. Calling setDisable on these buttons while bound
        // would throw, so change their state through the widget.
        submitPayButton.disableProperty().bind(Bindings.not(tmcLegsWidget.debitEnabledProperty()));
        submitReceiveButton.disableProperty().bind(Bindings.not(tmcLegsWidget.creditEnabledProperty()));

        configureOrderType();
        configureValidity();

        OperatorInstructionHelper.applyStyle(opInstruction);
    }

    private void configureOrderType() {
        // setAll replaces any earlier items with the types the cache reports as permitted for SOR
        // routing on ASX, with LIMIT passed as the last argument.
        orderType.getItems().setAll(
                permittedOrderTypesCache.getData().onlyPermitted(OrderDestinationTypeProxy.SOR, ExchangeMarket.ASX, Order.ClientOrderType.LIMIT)
        );
        // The raw cast lets an EnumStringConverter serve as the converter for this typed ComboBox;
        // the same is done for validity.
        orderType.setConverter((StringConverter) new EnumStringConverter());
        // LIMIT is selected even if the filtered list lacks it, because a ComboBox value need not
        // be one of its items.
        orderType.setValue(Order.ClientOrderType.LIMIT);
    }

    private void configureValidity() {
        // No default is chosen, so the validity value stays null until the user or the presenter
        // sets one.
        validity.getItems().setAll(Order.TimeValidityType.VALID_TMC_TYPES);
        validity.setConverter((StringConverter) new EnumStringConverter());
    }

    /**
     * Focus goes to the order type, the first choice on the form.
     */
    public void initFocus() {
        orderType.requestFocus();
    }

    public void onCancel(ActionEvent event) {
        getPresenter().cancel();
    }

    /**
     * Pay submits the order as a DEBIT; receive below submits it as a CREDIT.
     */
    public void onSubmitPay(ActionEvent event) {
        getPresenter().submitOrder(TransactionTypeProxy.DEBIT);
    }

    public void onSubmitReceive(ActionEvent event) {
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

    public TextField getOpInstruction() {
        return opInstruction;
    }

    public ObservableValue<String> unitsProperty() {
        return units.textProperty();
    }

    @Override
    public ButtonState getButtonState() {
        // A new ButtonState wraps the live buttons on each call, so it is never stale, but no
        // instance is shared.
        return new ButtonState(submitPayButton, submitReceiveButton, cancelButton);
    }

    /**
     * Only the legs widget is torn down here; call this when the pad closes so the widget can
     * release what it holds.
     */
    public void destroy() {
        tmcLegsWidget.destroy();
    }

    /**
     * The legs, direction and price go straight to the legs widget, which owns how they are shown.
     */
    public void setOrderLegs(ObservableList<OrderLeg> orderLegs, Order.TransactionType transactionType, BigDecimal price) {
        tmcLegsWidget.setOrderLegs(orderLegs, transactionType, price);
    }

    public List<OrderLegProxy> getOrderLegs() {
        return tmcLegsWidget.getOrderLegs();
    }

    /**
     * Only disables the field; any text already entered stays in place.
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
     * For a null instrument the legs widget gets a null id and the spinner gets null as well.
     */
    public void setInstrument(Instrument instrument) {
        price.setInstrument(instrument);
        tmcLegsWidget.setInstrumentId(instrument != null ? instrument.getInstrumentId() : null);
    }
}
