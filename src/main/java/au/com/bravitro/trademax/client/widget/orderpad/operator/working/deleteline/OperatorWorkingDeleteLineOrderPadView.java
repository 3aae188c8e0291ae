/*
 * Holds the FXML-bound controls of the Delete Line order pad and exposes them to the presenter and
 * the shared helpers through getters. The constructor binds the UI and sets up the placer suggest
 * box, the order methods, buy/sell styling and the date formats. It also reads the placed time
 * through TimeProviderAspect and builds an order destination helper whose callback enables or
 * clears the price. The button actions forward to the presenter's close and deleteLine. destroy
 * releases the suggest box, so no placer calls may follow it.
 */
package au.com.bravitro.trademax.client.widget.orderpad.operator.working.deleteline;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;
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
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OperatorInstructionHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationHelper;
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
import javafx.util.StringConverter;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class OperatorWorkingDeleteLineOrderPadView extends AbstractFXView<OperatorWorkingDeleteLineOrderPadPresenter> implements OrderView,
		OperatorComplianceView, HasButtonState
{
	@FXML
	private VBox orderPadView;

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
	@FXML
	private TextField operatorInstructions;

	private final OrderDestinationHelper orderDestinationHelper;

	/**
	 * Not final because destroy sets it to null.
	 */
	private SuggestBox<String> placerSuggestBox;

	@Inject
	public OperatorWorkingDeleteLineOrderPadView(final OrderPadHelperFactory orderPadHelperFactory)
	{
		initWidget(FXBinder.createAndBindUi(this));

		// Shows up to 15 suggestions once one character is typed, with forceSelection set to
		// false.
		this.placerSuggestBox = new SuggestBoxBuilder(placer).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay()
				.buildDisplay().forceSelection(false).build();

		// Runs before the PHONE default set below, so that later setValue replaces the first-item
		// selection made here.
		this.configureOrderMethod();

		this.configureBuySell();

		this.expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
		// Expiry shows a day only. The placed time adds a two-digit year and 24-hour time, and its
		// format is set before its value is assigned.
		this.placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
		// the time provider aspect applies the server time offset to this date
		this.placedDateTime.setDateValue((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(new OperatorWorkingDeleteLineOrderPadView$CurrentDateClosure(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096)));

		// PHONE becomes the default order method, which deleteLine sends unless the operator picks
		// another.
		this.orderMethod.setValue(OrderMethodTypeProxy.PHONE);

		// The helper links the market, currency, destination, order type, validity and expiry
		// controls. Its callback runs updateOrderTypeState, so the price field follows the chosen
		// order type.
		this.orderDestinationHelper = orderPadHelperFactory.newOrderTypeHelper(this.exchangeMarket, this.currencyCode, this.orderDestination,
				this.orderType, this.validity, this.expiryDate, null, new OrderDestinationHelper.UpdateOrderTypeStateCallback()
				{
					@Override
					public void updateOrderTypeState()
					{
						OperatorWorkingDeleteLineOrderPadView.this.updateOrderTypeState();
					}
				});

		OperatorInstructionHelper.applyStyle(this.operatorInstructions);
	}

	private void configureOrderMethod()
	{
		// Every OrderMethodTypeProxy value is offered and shown through EnumStringConverter. Index
		// 0 stays selected only until the constructor sets PHONE.
		this.orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
		this.orderMethod.setConverter((StringConverter) new EnumStringConverter());
		this.orderMethod.getSelectionModel().select(0);
	}

	private void configureBuySell()
	{
		// Both radio buttons restyle the pad on any selection change, including when the
		// presenter's configureSide selects one.
		this.buyCheck.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue)
			{
				OperatorWorkingDeleteLineOrderPadView.this.updateBuySell();
			}
		});

		this.sellCheck.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue)
			{
				OperatorWorkingDeleteLineOrderPadView.this.updateBuySell();
			}
		});

		// The listeners fire only on changes, so the styles are applied once here for the
		// starting, unselected state.
		this.updateBuySell(); // initial state
	}

	public void initFocus()
	{
		// Called from the presenter's viewDidShow, so focus lands on Delete Line once the dialog
		// is visible.
		this.deleteLineButton.requestFocus();
	}

	@Override
	public void setPlacerSearches(final List<SuggestBoxSearchCategory<String>> placerSearches)
	{
		this.placerSuggestBox.setSearches(placerSearches);
	}

	@Override
	public void setTakenByDisplayName(final String takenByDisplayName)
	{
		this.takenBy.setText(takenByDisplayName);
	}

	public void onClose(final ActionEvent e)
	{
		this.getPresenter().close();
	}

	public void onDeleteLine(final ActionEvent e)
	{
		this.getPresenter().deleteLine();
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

	public ComboBox<OrderDestinationTypeProxy> getOrderDestination()
	{
		return this.orderDestination;
	}

	public ComboBox<ExchangeMarket> getExchangeMarket()
	{
		return this.exchangeMarket;
	}

	public ComboBox<Order.ClientOrderType> getOrderType()
	{
		return this.orderType;
	}

	public ComboBox<Order.TimeValidityType> getValidity()
	{
		return this.validity;
	}

	public ComboBox<String> getCurrencyCode()
	{
		return this.currencyCode;
	}

	@Override
	public TextField getPlacer()
	{
		return this.placer;
	}

	public void setPlacer(final String placer)
	{
		// Writes through the suggest box rather than the text field directly, so it must not be
		// called after destroy.
		this.placerSuggestBox.setText(placer);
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

	@Override
	public ButtonState getButtonState()
	{
		// Returns a fresh ButtonState over the delete and close buttons on each call; callers keep
		// the instance they disabled in order to restore it.
		return new ButtonState(this.deleteLineButton, this.closeButton);
	}

	public TextField getOperatorInstructions()
	{
		return this.operatorInstructions;
	}

	public MarketInfoWidget getMarketInfoWidget()
	{
		return this.marketInfoWidget;
	}

	private void updateOrderTypeState()
	{
		Order.ClientOrderType selectedValue = this.orderType.getValue();

		// Example: with no order type chosen, notLimit is true, so the price is disabled and
		// cleared. With a type that can have a limit price, the price is enabled; a text of "0" is
		// cleared, while "1.25" is kept.
		boolean notLimit = selectedValue == null || !selectedValue.canHaveLimitPrice();

		this.price.setDisable(notLimit);

		if (notLimit)
		{
			this.price.setText("");
		}
		else if ("0".equals(this.price.getText()))
		{
			this.price.setText("");
		}
	}

	private void updateBuySell()
	{
		// SideHelper styles the whole pad from the states of both radio buttons.
		SideHelper.applySideStyles(this.orderPadView, this.buyCheck, this.sellCheck);
	}

	public void destroy()
	{
		this.placerSuggestBox.destroy();
		// Once this is null, setPlacer and setPlacerSearches cannot be used. The presenter calls
		// destroy from onStop.
		this.placerSuggestBox = null;
	}

	/**
	 * The plain clock read that TimeProviderAspect proceeds to through CurrentDateClosure.
	 */
	static final Date currentDate(OperatorWorkingDeleteLineOrderPadView view, JoinPoint joinPoint) {
		// Reached only through CurrentDateClosure.run, and it ignores its view and join point
		// arguments.
		return new Date();
	}
}
