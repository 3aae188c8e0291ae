/*
 * Shows a JavaFX order pad for deleting a line from a working order. The constructor builds its
 * controls from FXML through FXBinder, attaches suggest boxes to the taken-by and placer fields,
 * and sets default formats and values. The presenter reads and fills the controls through the
 * getters. Clicks on close and delete-line are passed to the presenter. The buy and sell radio
 * buttons restyle the order pane on each change. destroy releases both suggest boxes and sets them
 * to null, so it must be the last call made on the view.
 */
package au.com.bravitro.trademax.client.widget.orderpad.working.deleteline;

import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.TakenBySuggestBoxSearch;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ComplianceView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.advice.AdviceWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SideHelper;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class WorkingDeleteLineOrderPadView extends AbstractFXView<WorkingDeleteLineOrderPadPresenter> implements OrderView, ComplianceView, HasButtonState {
	@FXML
	private VBox orderPane;
	@FXML
	private AdviceWidget adviceWidget;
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
	private Button closeButton;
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
	private ComboBox<OrderDestinationTypeProxy> orderDestination;
	@FXML
	private ComboBox<ExchangeMarket> exchangeMarket;
	@FXML
	private ComboBox<String> currencyCode;
	@FXML
	private ComboBox<Order.ClientOrderType> orderType;
	@FXML
	private TextField price;
	@FXML
	private TextField instrumentId;
	@FXML
	private RadioButton sellCheck;

	@FXML
	private Button deleteLineButton;

	@FXML
	private DateTextField placedDateTime;
	@FXML
	private TextField units;
	@FXML
	private ComboBox<Order.TimeValidityType> validity;

	/**
	 * Wraps the takenBy field; getTakenBy returns the object selected here, not the field's text.
	 */
	private SuggestBox<UserProxy> takenBySuggestBox;
	/**
	 * Unlike the taken-by box, this one is built with forceSelection(false); setPlacer writes into
	 * it while getPlacer returns the raw field.
	 */
	private SuggestBox<String> placerSuggestBox;

	@Inject
	public WorkingDeleteLineOrderPadView() {
		// Must run first, because binding fills the @FXML fields that every following line
		// dereferences.
		initWidget(FXBinder.createAndBindUi(this));

		// Both boxes show up to 15 suggestions in a popup from the first typed character; their
		// search lists arrive later through setTakenBySearches and setPlacerSearches.
		takenBySuggestBox = new SuggestBoxBuilder(takenBy).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().build();
		placerSuggestBox = new SuggestBoxBuilder(placer).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();

		configureOrderMethod();
		configureBuySell();

		// Expiry shows only the day, as in 05/03/2024, while the placed time uses a two-digit year
		// plus hours and minutes, as in 05/03/24 14:30.
		expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));

		placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
		// the time provider aspect shifts this to server time
		placedDateTime.setDateValue(new Date());

		// Makes PHONE the default whatever position it holds in the enum.
		orderMethod.setValue(OrderMethodTypeProxy.PHONE);

	}

	private void configureOrderMethod() {
		// Lists every constant of the enum, with labels produced by EnumStringConverter.
		this.orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
		this.orderMethod.setConverter(new EnumStringConverter());
		this.orderMethod.getSelectionModel().select(0);
	}

	private void configureBuySell() {
		// Both listeners call the same method, which reads both buttons' current state, so the
		// styling does not depend on which event arrives first.
		buyCheck.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				updateBuySell();
			}
		});

		sellCheck.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				updateBuySell();
			}
		});
		// Applies the styles once for the initial selection, since the listeners only fire on
		// later changes.
		updateBuySell();
	}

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
	 * Hands the close action to the presenter; the view itself changes nothing.
	 */
	public void onClose(ActionEvent event) {
		getPresenter().close();
	}

	/**
	 * The deletion is carried out by the presenter, which can read the current field values
	 * through the getters below.
	 */
	public void onDeleteLine(ActionEvent event) {
		getPresenter().deleteLine();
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

	public TextField getPrice() {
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

	public ComboBox<OrderDestinationTypeProxy> getOrderDestination() {
		return orderDestination;
	}

	public ComboBox<ExchangeMarket> getExchangeMarket() {
		return exchangeMarket;
	}

	public ComboBox<String> getCurrencyCode() {
		return currencyCode;
	}

	public ComboBox<Order.ClientOrderType> getOrderType() {
		return orderType;
	}

	public ComboBox<Order.TimeValidityType> getValidity() {
		return validity;
	}

	@Override
	public UserProxy getTakenBy() {
		return takenBySuggestBox.getSelectedObject();
	}

	@Override
	public void setTakenBy(UserProxy takenBy) {
		// A null user clears the selection; otherwise the user is wrapped in a TakenBySuggestion
		// with 0F as its second argument and shown as selected.
		takenBySuggestBox.setSelectedSuggestion(takenBy != null ? new TakenBySuggestBoxSearch.TakenBySuggestion(takenBy, 0F) : null);
	}

	public TextField getOpInstruction() {
		return opInstruction;
	}

	@Override
	public TextField getPlacer() {
		return placer;
	}

	public void setPlacer(String placer) {
		// Goes through the suggest box instead of setting the field directly.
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

	public MarketInfoWidget getMarketInfoWidget() {
		return marketInfoWidget;
	}

	@Override
	public ButtonState getButtonState() {
		// Builds a new ButtonState on each call, holding the delete-line and close buttons.
		return new ButtonState(deleteLineButton, closeButton);
	}

	private void updateBuySell() {
		// Gets the pane and both buttons, so the pane's style follows whichever side is selected.
		SideHelper.applySideStyles(orderPane, buyCheck, sellCheck);
	}

	public void destroy() {
		// The fields are nulled after destroy, so a second call to this method would fail on the
		// null boxes.
		takenBySuggestBox.destroy();
		placerSuggestBox.destroy();

		takenBySuggestBox = null;
		placerSuggestBox = null;

	}
}
