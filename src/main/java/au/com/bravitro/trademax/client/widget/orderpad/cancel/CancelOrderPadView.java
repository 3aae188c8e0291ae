/*
 * Builds the form for cancelling an order. FXML binding supplies the fields, and the constructor
 * adds suggestion popups to the placer and taken-by text fields, sets date formats and defaults,
 * and ties the buy and sell radio buttons to the pane's side styling. The presenter reads and
 * fills the form through the getters and setters, and the close and cancel handlers hand control
 * back to it. Taken-by is read as a selected user object from its suggest box, not as raw text.
 * destroy releases both suggest boxes when the dialog ends; the taken-by methods and search
 * setters rely on them.
 */
package au.com.bravitro.trademax.client.widget.orderpad.cancel;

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
import au.com.bravitro.trademax.client.widget.orderpad.shared.settlement.SettlementWidget;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class CancelOrderPadView extends AbstractFXView<CancelOrderPadPresenter> implements OrderView, ComplianceView, HasButtonState
{
    /**
     * Pane that receives the buy or sell styling whenever either side radio button changes.
     */
    @FXML
    private VBox orderPane;

    @FXML
    private AdviceWidget adviceWidget;

    @FXML
    private SettlementWidget settlementWidget;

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
    private Node orderDetailsPane;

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
    private Button cancelOrderButton;

    @FXML
    private DateTextField placedDateTime;

    @FXML
    private TextField units;

    @FXML
    private ComboBox<Order.TimeValidityType> validity;

    /**
     * These suggest boxes wrap the takenBy and placer text fields; the constructor builds them and
     * destroy sets them to null.
     */
    private SuggestBox<UserProxy> takenBySuggestBox;

    private SuggestBox<String> placerSuggestBox;

    @Inject
    public CancelOrderPadView()
	{
    // Binding must come first, because every @FXML field is null until it runs and all later steps
    // use those fields.
    initWidget(FXBinder.createAndBindUi(this));


	// Shows up to 15 suggestions in a popup after one typed character; forceSelection(false) lets
	// the field keep text that matches no suggestion. The placer box below uses the same settings.
	this.takenBySuggestBox = new SuggestBoxBuilder(this.takenBy).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();

	this.placerSuggestBox = new SuggestBoxBuilder(this.placer).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();

	// configureOrderMethod selects the first enum value, but the PHONE assignment at the end of
	// the constructor then replaces that default.
	configureOrderMethod();

	configureBuySell();

	// Expiry is date-only, while the placed time shows a two-digit year with hours and minutes,
	// for example 05/03/24 14:30.
	this.expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));

	this.placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));	
	
	// The time provider aspect shifts this date by the server time offset
	this.placedDateTime.setDateValue(new Date());

	this.orderMethod.setValue(OrderMethodTypeProxy.PHONE);
}

	/**
	 * Fills the destination, currency, exchange market, order type and validity combo boxes in one
	 * call; each value is set as given, so a null empties that box.
	 */
	public void setDestinationAndOrderType(OrderDestinationTypeProxy orderDestinationTypeProxy, ExchangeMarket selectedCountryCode, String selectedCurrencyCode, Order.ClientOrderType selectedOrderType, Order.TimeValidityType selectedValidityType)
	{
		orderDestination.setValue(orderDestinationTypeProxy);
		currencyCode.setValue(selectedCurrencyCode);
		exchangeMarket.setValue(selectedCountryCode);
		orderType.setValue(selectedOrderType);
		validity.setValue(selectedValidityType);
	}



	/**
	 * Loads every OrderMethodTypeProxy constant, shown through EnumStringConverter, and selects
	 * index 0 so the box never starts empty.
	 */
	private void configureOrderMethod()
	{
		this.orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
		
		this.orderMethod.setConverter(new EnumStringConverter());

		this.orderMethod.getSelectionModel().select(0);
	}

	/**
	 * Both radio buttons trigger the same restyle on any change, and the direct call at the end
	 * applies the styles for the initial selection before any change happens.
	 */
	private void configureBuySell()
	{
		this.buyCheck.selectedProperty().addListener(new ChangeListener<Boolean>()
			{
				@Override
				public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean aBoolean1)
				{
					updateBuySell();
				}
			});
		this.sellCheck.selectedProperty().addListener(new ChangeListener<Boolean>()
			{
				@Override
				public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean aBoolean1)
				{
					updateBuySell();
				}
			});
		updateBuySell();
	}

	public void initFocus()
	{
		this.placer.requestFocus();
	}

	/**
	 * Replaces the search categories that the taken-by popup queries for suggestions.
	 */
	@Override
	public void setTakenBySearches(List<SuggestBoxSearchCategory<UserProxy>> takenBySearches)
	{
		this.takenBySuggestBox.setSearches(takenBySearches);
	}

	@Override
	public void setPlacerSearches(List<SuggestBoxSearchCategory<String>> placerSearches)
	{
		this.placerSuggestBox.setSearches(placerSearches);
	}

	/**
	 * Both action handlers only forward to the presenter, which does the closing or cancelling.
	 */
	public void onClose(ActionEvent actionEvent)
	{
		getPresenter().close();
	}

	public void onCancelOrder(ActionEvent actionEvent)
	{
		getPresenter().cancelOrder();
	}

	@Override
	public TextField getAccountDetails()
	{
		return this.accountDetails;
	}

	@Override
	public TextField getAccountNumber()
	{
		return this.accountNumber;
	}

	@Override
	public TextField getAccountName()
	{
		return this.accountName;
	}

	public RadioButton getBuyCheck()
	{
		return this.buyCheck;
	}

	public DateTextField getExpiryDate()
	{
		return this.expiryDate;
	}

	public TextField getPrice()
	{
		return this.price;
	}

	@Override
	public TextField getInstrumentId()
	{
		return this.instrumentId;
	}

	public RadioButton getSellCheck()
	{
		return this.sellCheck;
	}

	public TextField getUnits()
	{
		return this.units;
	}

	public ComboBox<Order.TimeValidityType> getValidity()
	{
		return this.validity;
	}

	public ComboBox<Order.ClientOrderType> getOrderType()
	{
		return this.orderType;
	}

	/**
	 * Returns the object behind the selected suggestion, not the typed text.
	 */
	@Override
	public UserProxy getTakenBy()
	{
		return this.takenBySuggestBox.getSelectedObject();
	}

	@Override
	public void setTakenBy(UserProxy userProxy)
	{
		// Wraps the user in a TakenBySuggestion so the box shows it as the selection; a null user
		// passes null instead.
		this.takenBySuggestBox.setSelectedSuggestion(userProxy != null ? new TakenBySuggestBoxSearch.TakenBySuggestion(userProxy, 0f) : null);
	}

	public TextField getOpInstruction()
	{
		return this.opInstruction;
	}

	@Override
	public TextField getPlacer()
	{
		return this.placer;
	}

	public ComboBox<OrderMethodTypeProxy> getOrderMethod()
	{
		return this.orderMethod;
	}

	@Override
	public DateTextField getPlacedDateTime()
	{
		return this.placedDateTime;
	}

	public AdviceWidget getAdviceWidget()
	{
		return this.adviceWidget;
	}

	public SettlementWidget getSettlementWidget()
	{
		return settlementWidget;
	}

	public MarketInfoWidget getMarketInfoWidget()
	{
		return this.marketInfoWidget;
	}

	/**
	 * Exposes the units text as an observable so callers can react to each edit.
	 */
	public ObservableValue<String> unitsProperty()
	{
		return this.units.textProperty();
	}

	@Override
	public ButtonState getButtonState()
	{
		// Each call makes a new ButtonState wrapping the close and cancel buttons.
		return new ButtonState(this.closeButton, this.cancelOrderButton);
	}

	private void updateBuySell()
    {
        // SideHelper derives the pane's styles from the current state of both radio buttons.
        SideHelper.applySideStyles(this.orderPane, this.buyCheck, this.sellCheck);
    }

    /**
     * Destroys both suggest boxes and drops the references; after this, getTakenBy, setTakenBy and
     * the search setters would reach null fields.
     */
    public void destroy()
	{
		this.takenBySuggestBox.destroy();
		this.placerSuggestBox.destroy();
		this.takenBySuggestBox = null;
		this.placerSuggestBox = null;
	}

}
