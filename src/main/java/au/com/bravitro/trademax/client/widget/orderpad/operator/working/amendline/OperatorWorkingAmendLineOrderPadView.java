/*
 * JavaFX order form for amending a working order line: FXBinder builds the controls and binds the
 * @FXML fields, then the constructor wires listeners that keep dependent fields consistent.
 * Changes to validity, order type, side, the undisclosed flag and the destination enable, disable
 * or clear other fields, with OrderPadFieldRules deciding which advanced parameters the current
 * destination, market, type and validity allow. OrderDestinationHelper owns the destination,
 * market, currency, type and validity combos and calls back into updateOrderTypeState. Button
 * handlers forward to the presenter, which reads the form through the getters.
 */
package au.com.bravitro.trademax.client.widget.orderpad.operator.working.amendline;

import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;
import au.com.bravitro.trademax.client.support.FocusUtil;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadHelperFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OperatorComplianceView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OperatorInstructionHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationHelper.UpdateOrderTypeStateCallback;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SideHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules;
import au.com.bravitro.trademax.client.widget.orderpad.shared.instruction.InstructionWidget;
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

/**
 * Acts as the OrderView, OperatorComplianceView and HasButtonState for the presenter, mostly by
 * handing out the bound controls themselves rather than copies of their values.
 */
public class OperatorWorkingAmendLineOrderPadView extends AbstractFXView<OperatorWorkingAmendLineOrderPadPresenter>
		implements OrderView, OperatorComplianceView,HasButtonState {

	@FXML
	private VBox orderPane;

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
	private ComboBox<ClientOrderType> orderType;

	@FXML
	private PriceSpinner price;

	@FXML
	private TextField instrumentId;

	@FXML
	private RadioButton sellCheck;

	@FXML
	private Button amendLineButton;

	@FXML
	private DateTextField placedDateTime;	

	@FXML
	private TextField units;

	@FXML
	private TextField shortSellQuantity;

	@FXML
	private ComboBox<TimeValidityType> validity;

	@FXML
	private ComboBox<OrderDestinationTypeProxy> orderDestination;

	@FXML
	private ComboBox<ExchangeMarket> exchangeMarket;

	@FXML
	private ComboBox<String> currencyCode;

	// advanced parameters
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

	@FXML
	private InstructionWidget instructionWidget;
	
	@FXML
	private Button destinationParametersButton;

	/**
	 * Not final because destroy() releases it and sets it to null.
	 */
	private SuggestBox<String> placerSuggestBox;
	
	/**
	 * Built in the constructor only after the configure calls, since it needs the bound combo
	 * boxes.
	 */
	private final OrderDestinationHelper orderDestinationHelper;
	/**
	 * Consulted both from updateOrderTypeState and from the undisclosed listener, so both paths
	 * apply the same support rules.
	 */
	private final OrderPadFieldRules orderPadFieldRules;
	
	@Inject
	public OperatorWorkingAmendLineOrderPadView(OrderPadHelperFactory orderPadHelperFactory, OrderPadFieldRules orderPadFieldRules) {
		this.orderPadFieldRules = orderPadFieldRules;
		// Must run before anything below, because every @FXML field stays null until the UI is
		// created and bound.
		initWidget(FXBinder.createAndBindUi(this));

		// Suggestions pop up after one typed character and at most 15 are shown; forceSelection is
		// off for the placer field.
		placerSuggestBox = new SuggestBoxBuilder<String>(placer)
				.visibleSuggestions(15)
				.minimumNumberOfCharacters(1)
				.popupSuggestionsDisplay()
				.buildDisplay()
				.forceSelection(false)
				.build();

		configureOrderMethod();
		configureValidity();
		configureBuySell();
		configureUndisclosed();
		// The expiry date has no time part and a four-digit year, while the placed time uses a
		// two-digit year plus hours and minutes.
		expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy")); 
		placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
		// TimeProviderAspect shifts this new Date() to server time
		placedDateTime.setDateValue(new Date());
		// Overrides the first-item selection made in configureOrderMethod, so PHONE is the
		// effective starting method.
		orderMethod.setValue(OrderMethodTypeProxy.PHONE);
		OperatorInstructionHelper.applyStyle(opInstruction);
		// The callback lets the helper re-run this view's field enabling whenever it decides the
		// order type state has changed.
		orderDestinationHelper = orderPadHelperFactory.newOrderTypeHelper(exchangeMarket, currencyCode, orderDestination, orderType, validity, expiryDate, price, new UpdateOrderTypeStateCallback() {
			@Override
			public void updateOrderTypeState() {
				OperatorWorkingAmendLineOrderPadView.this.updateOrderTypeState();
			}
		});

		// Sets the initial state of the button, because the listener added next fires only on
		// later changes.
		destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(orderDestination.getSelectionModel().getSelectedItem()));
		orderDestination.valueProperty().addListener(new ChangeListener<OrderDestinationTypeProxy>() {
			@Override
			public void changed(ObservableValue<? extends OrderDestinationTypeProxy> observableValue, OrderDestinationTypeProxy oldValue, OrderDestinationTypeProxy newValue) {
				destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(newValue));
				// Besides toggling the parameters button, every destination change is reported to
				// the presenter.
				getPresenter().onDestinationChanged(newValue);
			}
		});

	}

	/**
	 * Note that the helper takes the destination before the market, the reverse of this method's
	 * parameter order.
	 */
	public void setDestinationAndOrderType(Instrument instrument, ExchangeMarket exchangeMarket, String currencyCode, OrderDestinationTypeProxy orderDestination, ClientOrderType orderType, TimeValidityType timeValidityType) {
		orderDestinationHelper.setPlaceHolderOrderValues(instrument, orderDestination, exchangeMarket, currencyCode, orderType, timeValidityType);
	}

	/**
	 * Applies the defaults through the helper, which owns the combos the defaults affect.
	 */
	void updateDefaults(final OrderPadDefaultsProxy defaultsProxy) {
		orderDestinationHelper.configureDefaultValues(defaultsProxy);
	}

	private void configureOrderMethod() {
		orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
		orderMethod.setConverter(new EnumStringConverter());
		orderMethod.getSelectionModel().select(0);
	}

	/**
	 * Calls updateExpiryDateState once immediately so the expiry field matches the validity
	 * already selected.
	 */
	private void configureValidity() {
		validity.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TimeValidityType>() {
			@Override
			public void changed(ObservableValue<? extends TimeValidityType> observableValue, TimeValidityType oldValue, TimeValidityType newValue) {
				updateExpiryDateState();
			}
		});

		updateExpiryDateState();
	}

	/**
	 * Both radio buttons are watched, so switching sides can run updateBuySell twice; each run
	 * gives the same result, and each run while Sell is selected resets the short-sell quantity to
	 * "0".
	 */
	private void configureBuySell() {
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

		updateBuySell();
	}

	/**
	 * Unlike validity and side, no initial update is made here; the listener only reacts to later
	 * ticks and unticks.
	 */
	private void configureUndisclosed() {
		undisclosed.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean newValue) {
				// Ticking clears the displayed units; unticking does not restore the old text.
				if (newValue) {
					displayedUnits.setText("");
				}
				// After unticking, the field stays disabled if the rules reject displayed quantity
				// for the current destination, market, type and validity.
				displayedUnits.setDisable(newValue || !orderPadFieldRules.supportsDisplayedQuantity(orderDestination.getValue(), exchangeMarket.getValue(), orderType.getValue(), validity.getValue()));
			}
		});
	}

	/**
	 * Puts the cursor in units with its text selected, so typing replaces the current quantity.
	 */
	public void initFocus() {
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

	@SuppressWarnings("UnusedParameters")
	public void onCancel(ActionEvent event) {
		getPresenter().cancel();
	}

	@SuppressWarnings("UnusedParameters")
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

	public ComboBox<TimeValidityType> getValidity() {
		return validity;
	}

	public ComboBox<ClientOrderType> getOrderType() {
		return orderType;
	}

	public TextField getOperatorInstructions() {
		return opInstruction;
	}

	@Override
	public TextField getPlacer() {
		return placer;
	}
	/**
	 * Goes through the suggest box rather than the raw field, so the box and the field stay in
	 * step.
	 */
	public void setPlacer(String placer) {
		placerSuggestBox.setText(placer);
	}
	public ComboBox<OrderMethodTypeProxy> getOrderMethod() {
		return orderMethod;
	}

	@Override
	public DateTextField getPlacedDateTime() {
		return placedDateTime;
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

	public InstructionWidget getInstructionWidget() {
		return instructionWidget;
	}
	
	public MarketInfoWidget getMarketInfoWidget() {
		return marketInfoWidget;
	}

	@SuppressWarnings("unchecked")
	public ObservableValue<String> unitsProperty() {
		return units.textProperty();
	}

	@Override
	public ButtonState getButtonState() {
		return new ButtonState(amendLineButton, cancelButton);
	}

	/**
	 * Expiry is editable only for DATE validity; any other value, including null, disables it and
	 * clears the date to null, so no stale date survives a validity change.
	 */
	private void updateExpiryDateState() {
		final TimeValidityType selectedValue = validity.getValue();
		final boolean notDateExpiry = selectedValue != TimeValidityType.DATE;
		expiryDate.setDisable(notDateExpiry);
		if (notDateExpiry) {
			expiryDate.dateValueProperty().set(null);
		}
	}

	/**
	 * A price is allowed only when the selected type can carry a limit price; a null type counts
	 * as not allowed and blanks the price. When allowed, a price of exactly "0" is blanked so the
	 * operator must enter one, while "0.00" is left as is.
	 */
	private void updateOrderTypeState() {
		final ClientOrderType selectedValue = orderType.getValue();
		final boolean notLimit = selectedValue == null || !selectedValue.canHaveLimitPrice();
		price.setDisable(notLimit);

		if (notLimit) {
			price.setText("");
		} else {
			if ("0".equals(price.getText())) {
				price.setText("");
			}
		}

		final OrderDestinationTypeProxy orderDestination = this.orderDestination.getValue();
		final ExchangeMarket exchangeMarket = this.exchangeMarket.getValue();
		// Each advanced field follows the same pattern: ask the rules, clear the value if
		// unsupported, then set the disabled state.
		final boolean supportsDisplayedQty = orderPadFieldRules.supportsDisplayedQuantity(orderDestination, exchangeMarket, selectedValue, validity.getValue());
		if (!supportsDisplayedQty) {
			displayedUnits.setText("");
		}
		// Displayed units stay disabled while undisclosed is ticked, even when the rules allow
		// them.
		displayedUnits.setDisable(!supportsDisplayedQty || undisclosed.isSelected());

		final boolean supportsUndisclosed = orderPadFieldRules.supportsUndisclosed(orderDestination, exchangeMarket, selectedValue, validity.getValue());
		if (!supportsUndisclosed) {
			// Unticking here fires the undisclosed listener, which recalculates the
			// displayed-units state already set above.
			undisclosed.setSelected(false);
		}
		undisclosed.setDisable(!supportsUndisclosed);

		final boolean supportsMeq = orderPadFieldRules.supportsMinimumExecutionQuantity(orderDestination, exchangeMarket, selectedValue, validity.getValue());
		if (!supportsMeq) {
			minimumExecutionQuantity.setText("");
		}
		minimumExecutionQuantity.setDisable(!supportsMeq);

		final boolean supportsSingleFill = orderPadFieldRules.supportsSingleFillMinimumQuantity(orderDestination, exchangeMarket, selectedValue, validity.getValue());
		if (!supportsSingleFill) {
			singleFillMinimumQuantity.setSelected(false);
		}
		singleFillMinimumQuantity.setDisable(!supportsSingleFill);

		// Unlike the other rules, the preference-only check does not take validity into account.
		final boolean supportsPreferenceOnly = orderPadFieldRules.supportsPreferenceOnly(orderDestination, exchangeMarket, selectedValue);
		if (!supportsPreferenceOnly) {
			preferenceOnly.setSelected(false);
		}
		preferenceOnly.setDisable(!supportsPreferenceOnly);
	}

	private void updateBuySell() {
		// The side styling is applied on every change, before the short-sell field is updated.
		SideHelper.applySideStyles(orderPane, buyCheck, sellCheck);
		boolean isSell = sellCheck.isSelected();
		if (isSell) {
			// On Sell the quantity starts at "0" and stays editable only if the presenter allows
			// short sells; on Buy it is disabled and blanked.
			shortSellQuantity.setDisable(!getPresenter().canExecuteShortSells());
			shortSellQuantity.setText("0");
		} else {
			shortSellQuantity.setDisable(true);
			shortSellQuantity.setText("");
		}
	}

	/**
	 * Changes only the disabled state and leaves the current quantity text untouched.
	 */
	public void setShortSellEnabled(boolean enabled) {
		shortSellQuantity.setDisable(!enabled);
	}

	/**
	 * After this call, setPlacer and setPlacerSearches throw NullPointerException because the
	 * suggest box field is null.
	 */
	public void destroy() {
		placerSuggestBox.destroy();
		placerSuggestBox = null;
	}

	/**
	 * Only toggles editing; unlike updateOrderTypeState it does not clear the price text.
	 */
	public void setPriceEnabled(boolean enabled) {
		price.setDisable(!enabled);
	}

	@SuppressWarnings("UnusedParameters")
	public void onShowDestinationParameters(ActionEvent event) {
		getPresenter().showDestinationParameters();
	}

}
