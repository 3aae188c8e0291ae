/*
 * Backs the amend-line order pad for a working TMC order: the constructor binds the FXML controls,
 * builds the taken-by and placer suggest boxes, fills the order method, order type and validity
 * choices, and hands the legs to a legs widget in amend mode. The presenter reads and fills the
 * form through the getters and setters, and the pay and receive buttons call back into it with a
 * debit or credit. Pay and receive stay enabled only while the legs widget allows debit or credit.
 * After destroy, no taken-by or placer method may be called, as both suggest boxes are then null.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc.amendline;

import au.com.bravitro.trademax.client.aop.time.TimeProvider;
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
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.PermittedOrderTypesCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.TMCLegsWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.button.TMCButtonView;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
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

public class TMCWorkingAmendLineOrderPadView extends AbstractFXView<TMCWorkingAmendLineOrderPadPresenter> implements OrderView,
		ComplianceView, TMCButtonView, HasButtonState {

	@FXML
	private AdviceWidget adviceWidget;

	@FXML
	private TMCLegsWidget tmcLegsWidget;

	/**
	 * Set in the constructor before configureOrderType runs, since that method reads it.
	 */
	private final PermittedOrderTypesCache permittedOrderTypesCache;

	@FXML
	private ComboBox<OrderMethodTypeProxy> orderMethod;

	@FXML
	private ComboBox<Order.ClientOrderType> orderType;

	@FXML
	private DateTextField placedDateTime;

	@FXML
	private ComboBox<Order.TimeValidityType> validity;

	@FXML
	private PriceSpinner price;

	@FXML
	private Button cancelButton;

	@FXML
	private Button amendPayButton;

	@FXML
	private Button amendReceiveButton;

	@FXML
	private RadioButton debitCheck;

	@FXML
	private RadioButton creditCheck;

	@FXML
	private TextField instrumentId;

	@FXML
	private TextField units;

	@FXML
	private TextField shortSellQuantity;

	@FXML
	private TextField placer;

	@FXML
	private Node buttonPane;

	@FXML
	private Node orderDetailsPane;

	@FXML
	private TextField accountNumber;

	@FXML
	private TextField accountName;

	@FXML
	private TextField accountDetails;

	@FXML
	private TextField takenBy;

	@FXML
	private TextField opInstruction;

	/**
	 * Built in the constructor over the takenBy field and set to null by destroy.
	 */
	private SuggestBox<UserProxy> takenBySuggestBox;

	/**
	 * Unlike the taken-by box it is built with forceSelection(false), and it is also set to null
	 * by destroy.
	 */
	private SuggestBox<String> placerSuggestBox;

	@Inject
	public TMCWorkingAmendLineOrderPadView(final MarketData marketData, final Provider<MessageBox> messageBoxProvider, final ClientTradingService clientTradingService,
			final PermittedOrderTypesCache permittedOrderTypesCache, final Provider<ClientContext> clientContextProvider,
			final InstrumentSubscriptionManager instrumentSubscriptionManager, final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
			final ClientSettings clientSettings, final PresenterFactory presenterFactory) {
		// Must be assigned before configureOrderType below, which reads it.
		this.permittedOrderTypesCache = permittedOrderTypesCache;
		// Creates the UI and fills every @FXML field; all the lines after it use those fields, so
		// it has to come first.
		initWidget(FXBinder.createAndBindUi(this));
		this.takenBySuggestBox = new SuggestBoxBuilder(takenBy).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().build();
		this.placerSuggestBox = new SuggestBoxBuilder(placer).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();

		// configureOrderMethod selects the first method, but the last constructor line then sets
		// PHONE, so PHONE is the default the user sees.
		configureOrderMethod();
		configureOrderType();
		configureValidity();
		// The legs widget gets the services it needs here, and amend mode must be set before any
		// legs are passed to it through setOrderLegs.
		tmcLegsWidget.init(marketData, messageBoxProvider, clientTradingService, clientContextProvider, instrumentPriceDataSubscriptionManager, instrumentSubscriptionManager,
				clientSettings, presenterFactory);
		tmcLegsWidget.setMode(TMCLegsWidget.Mode.AMEND);

		// Each button is disabled whenever the matching legs-widget property is false, and the
		// binding follows later changes of those properties.
		amendPayButton.disableProperty().bind(Bindings.not(tmcLegsWidget.debitEnabledProperty()));
		amendReceiveButton.disableProperty().bind(Bindings.not(tmcLegsWidget.creditEnabledProperty()));

		// Day, month and two-digit year, then the 24-hour time without seconds.
		placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
		// The placed time starts at the current time from TimeProvider, not at the time of the
		// order being amended.
		placedDateTime.setDateValue(TimeProvider.now());

		orderMethod.setValue(OrderMethodTypeProxy.PHONE);
	}

	private void configureOrderMethod() {
		orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
		orderMethod.setConverter(new EnumStringConverter<OrderMethodTypeProxy>());
		orderMethod.getSelectionModel().select(0);
	}

	/**
	 * Offers only the order types the cache data permits for these arguments, then preselects
	 * LIMIT.
	 */
	private void configureOrderType() {
		orderType.getItems().setAll(
				permittedOrderTypesCache.getData().onlyPermitted(OrderDestinationTypeProxy.SOR, ExchangeMarket.ASX, Order.ClientOrderType.LIMIT));
		orderType.setConverter(new EnumStringConverter<Order.ClientOrderType>());
		orderType.setValue(Order.ClientOrderType.LIMIT);
	}

	/**
	 * No validity is preselected, so the field is empty until the presenter or the user picks one.
	 */
	private void configureValidity() {
		validity.getItems().setAll(Order.TimeValidityType.VALID_TMC_TYPES);
		validity.setConverter(new EnumStringConverter<Order.TimeValidityType>());
	}

	/**
	 * Puts the cursor in the placer field, the first one the user is expected to fill.
	 */
	public void initFocus() {
		placer.requestFocus();
	}

	@Override
	public void setTakenBySearches(final List<SuggestBoxSearchCategory<UserProxy>> takenBySearches) {
		takenBySuggestBox.setSearches(takenBySearches);
	}

	@Override
	public void setPlacerSearches(final List<SuggestBoxSearchCategory<String>> placerSearches) {
		placerSuggestBox.setSearches(placerSearches);
	}

	public void onCancel(final ActionEvent event) {
		getPresenter().cancel();
	}

	public void onAmendPay(final ActionEvent event) {
		// Pay amends the line as a debit and receive amends it as a credit.
		getPresenter().amendOrder(TransactionTypeProxy.DEBIT);
	}

	/**
	 * The CREDIT counterpart of onAmendPay.
	 */
	public void onAmendReceive(final ActionEvent event) {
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
		// Gives the user behind the selected suggestion rather than the field's raw text.
		return takenBySuggestBox.getSelectedObject();
	}

	@Override
	public void setTakenBy(final UserProxy takenBy) {
		// Wraps the user in a suggestion with a score of 0 so the box shows it as selected; null
		// clears the selection.
		takenBySuggestBox.setSelectedSuggestion(takenBy != null ? new TakenBySuggestBoxSearch.TakenBySuggestion(takenBy, 0f) : null);
	}

	public TextField getOpInstruction() {
		return opInstruction;
	}

	@Override
	public TextField getPlacer() {
		return placer;
	}

	public void setPlacer(final String placer) {
		// Sets the box's text, not a selected suggestion, which the placer box allows since it
		// does not force a selection.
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

	public ObservableValue<String> unitsProperty() {
		return units.textProperty();
	}

	@Override
	public ButtonState getButtonState() {
		// Returns a new ButtonState over the two amend buttons and cancel on each call.
		return new ButtonState(amendPayButton, amendReceiveButton, cancelButton);
	}

	/**
	 * The legs widget and both suggest boxes are destroyed before the fields are cleared, so every
	 * one of them gets its destroy call.
	 */
	public void destroy() {
		tmcLegsWidget.destroy();
		takenBySuggestBox.destroy();
		placerSuggestBox.destroy();
		takenBySuggestBox = null;
		placerSuggestBox = null;
	}

	/**
	 * The legs, their transaction type and the unit price go unchanged to the legs widget, which
	 * shows them in amend mode.
	 */
	public void setOrderLegs(final ObservableList<OrderLeg> legs, final Order.TransactionType transactionType, final BigDecimal unitPrice) {
		tmcLegsWidget.setOrderLegs(legs, transactionType, unitPrice);
	}

	public List<OrderLegProxy> getOrderLegs() {
		return tmcLegsWidget.getOrderLegs();
	}

	public void setShortSellEnabled(final boolean enabled) {
		// Only the short-sell field is switched; its value is left as it stands.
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

	public void setInstrument(final Instrument instrument) {
		// The price spinner gets the instrument itself, while the legs widget gets only its id, or
		// null when there is no instrument.
		price.setInstrument(instrument);
		tmcLegsWidget.setInstrumentId(instrument != null ? instrument.getInstrumentId() : null);
	}

}
