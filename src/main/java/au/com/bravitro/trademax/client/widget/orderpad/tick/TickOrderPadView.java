/*
 * Builds and drives the JavaFX form for ticking an order: it lays out the account, instrument,
 * side, price, units, method, placer, taken-by and destination controls, and hands its two buttons
 * to a presenter. The constructor binds the FXML controls, builds the two suggest boxes, sets up
 * the method combo, the buy/sell listeners and the date formats, and finally creates an
 * OrderDestinationHelper that owns the destination, market, currency, order type, validity and
 * expiry controls. The helper calls back into this view whenever the order type needs
 * re-evaluating, which enables or clears the price field. The presenter reads the controls through
 * the getters, feeds search categories and defaults in, and calls cleanup when the pad is closed.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tick;

import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.TakenBySuggestBoxSearch;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadHelperFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ComplianceView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.advice.AdviceWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationHelper;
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
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class TickOrderPadView extends AbstractFXView<TickOrderPadPresenter> implements OrderView, ComplianceView,
                                                                                 HasButtonState
{

    @FXML
    private VBox               orderPane;
    @FXML
    private AdviceWidget       adviceWidget;
    @FXML
    private SettlementWidget   settlementWidget;
    @FXML
    private MarketInfoWidget   marketInfoWidget;
    @FXML
    private TextField          accountDetails;
    @FXML
    private TextField          accountName;
    @FXML
    private TextField          accountNumber;
    @FXML
    private RadioButton        buyCheck;
    @FXML
    private Button             cancelButton;
    @FXML
    private DateTextField      expiryDate;
    @FXML
    private TextField          opInstruction;
    @FXML
    private ComboBox<OrderMethodTypeProxy> orderMethod;
    @FXML
    private TextField          placer;
    @FXML
    private TextField          takenBy;
    @FXML
    private ComboBox<OrderDestinationTypeProxy> orderDestination;
    @FXML
    private ComboBox<ExchangeMarket>            exchangeMarket;
    @FXML
    private ComboBox<String>                    currencyCode;
    @FXML
    private ComboBox<Order.ClientOrderType>     orderType;
    @FXML
    private TextField          price;
    @FXML
    private TextField          instrumentId;
    @FXML
    private RadioButton        sellCheck;
    @FXML
    private Button             tickOrderButton;
    @FXML
    private DateTextField      placedDateTime;
    @FXML
    private TextField          units;
    @FXML
    private ComboBox<Order.TimeValidityType> validity;

    private SuggestBox<UserProxy> takenBySuggestBox;
    private SuggestBox<String> placerSuggestBox;
    private final OrderDestinationHelper orderDestinationHelper;

    @Inject
    public TickOrderPadView(OrderPadHelperFactory orderPadHelperFactory) {
        // Binds the FXML layout into the @FXML fields before anything below touches them.
        initWidget(FXBinder.createAndBindUi(this));
        // Shows up to 15 suggestions in a popup from the first typed character; the search
        // categories arrive later through setTakenBySearches.
        takenBySuggestBox = new SuggestBoxBuilder<UserProxy>(takenBy)
            .visibleSuggestions(15)
            .minimumNumberOfCharacters(1)
            .popupSuggestionsDisplay()
            .buildDisplay()
            .build();
        // Same layout as the taken-by box, but forced selection is turned off, so the placer field
        // can keep text that is not one of the suggestions.
        placerSuggestBox = new SuggestBoxBuilder<String>(placer)
            .visibleSuggestions(15)
            .minimumNumberOfCharacters(1)
            .popupSuggestionsDisplay()
            .buildDisplay()
            .forceSelection(false)
            .build();
        // configureOrderMethod selects the first method, and the PHONE value set further down then
        // replaces that choice, so PHONE is what the user sees.
        configureOrderMethod();
        configureBuySell();
        // Expiry is a plain day, while the placed time carries hours and minutes with a two-digit
        // year, for example 05/03/24 14:30.
        expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
        // the woven TimeProviderAspect shifts this date by the server time offset
        placedDateTime.setDateValue(new Date());
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);
        // Created last so every control it is given is already bound; the null fills one slot this
        // pad does not supply, and the callback lets the helper trigger updateOrderTypeState
        // whenever it changes the order type.
        orderDestinationHelper = orderPadHelperFactory.newOrderTypeHelper(exchangeMarket, currencyCode,
                                                                          orderDestination, orderType, validity,
                                                                          expiryDate,
                                                                          null,
                                              new OrderDestinationHelper.UpdateOrderTypeStateCallback() {
                @Override
                public void updateOrderTypeState() {
                    TickOrderPadView.this.updateOrderTypeState();
                }
            });
    }

    /**
     * Passes the instrument and placeholder order values straight to the helper, which owns the
     * destination, market, currency, type and validity combos.
     */
    public void setDestinationAndOrderType(Instrument instrument,
                                           OrderDestinationTypeProxy orderDestination,
                                           ExchangeMarket exchangeMarket,
                                           String currencyCode,
                                           Order.ClientOrderType orderType,
                                           Order.TimeValidityType timeValidityType) {
        orderDestinationHelper.setPlaceHolderOrderValues(instrument, orderDestination, exchangeMarket, currencyCode,
                                                         orderType, timeValidityType);
    }

    /**
     * Lists every OrderMethodTypeProxy value; the raw cast is needed because EnumStringConverter
     * is used untyped here.
     */
    private void configureOrderMethod() {
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter((StringConverter) new EnumStringConverter());

        orderMethod.getSelectionModel().select(0);
    }

    /**
     * Both radio buttons restyle the same pane, so a change to either one re-runs the side
     * styling.
     */
    private void configureBuySell() {
        buyCheck.selectedProperty()
                .addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observableValue,
                            Boolean aBoolean, Boolean aBoolean1) {
                        updateBuySell();
                    }
                });
        sellCheck.selectedProperty()
                .addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observableValue,
                            Boolean aBoolean,
                            Boolean aBoolean1) {
                        updateBuySell();
                    }
                });

        // Applies the styles once for the starting state, since the listeners only fire on later
        // changes.
        updateBuySell();
    }

    /**
     * Puts the cursor in the placer field, the first thing the user fills in.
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
     * Handler for the cancel button; the presenter decides what cancelling does.
     */
    public void onCancel(ActionEvent event) {
        getPresenter().cancel();
    }

    /**
     * Handler for the tick button; the presenter reads the controls through the getters below and
     * records the order.
     */
    public void onTickOrder(ActionEvent event) {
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

    /**
     * Returns the user chosen in the suggest box rather than the raw text of the takenBy field.
     */
    @Override
    public UserProxy getTakenBy() {
        return takenBySuggestBox.getSelectedObject();
    }

    /**
     * Wraps the user in a suggestion with a score of 0 so the suggest box can show it as selected;
     * null clears the selection.
     */
    @Override
    public void setTakenBy(UserProxy takenBy) {
        takenBySuggestBox.setSelectedSuggestion(takenBy == null ? null :
                                                        new TakenBySuggestBoxSearch.TakenBySuggestion(takenBy, 0F));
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

    public MarketInfoWidget getMarketInfoWidget() {
        return marketInfoWidget;
    }

    /**
     * Builds a new ButtonState on every call, pairing the tick and cancel buttons so the caller
     * can enable or disable them together.
     */
    @Override
    public ButtonState getButtonState() {
        return new ButtonState(tickOrderButton, cancelButton);
    }

    public ComboBox<OrderDestinationTypeProxy> getOrderDestination() {
        return orderDestination;
    }

    public ComboBox<ExchangeMarket> getExchangeMarket() {
        return exchangeMarket;
    }

    public ComboBox<Order.ClientOrderType> getOrderType() {
        return orderType;
    }

    /**
     * Package-private so the presenter in this package can push saved pad defaults through the
     * helper.
     */
    void updateDefaults(OrderPadDefaultsProxy defaultsProxy) {
        orderDestinationHelper.configureDefaultValues(defaultsProxy);
    }

    /**
     * Enables the price only for an order type that can have a limit price. If the type is null or
     * cannot take one, the field is disabled and emptied. If it can, a price of exactly "0" is
     * also emptied, while "0.00" or "12.5" stays. For example, switching to a type whose
     * canHaveLimitPrice is false with price "12.5" leaves an empty, disabled field.
     */
    private void updateOrderTypeState() {
        Order.ClientOrderType or = orderType.getValue();
        boolean disable = or == null || !or.canHaveLimitPrice();
        price.setDisable(disable);
        if (disable) {
            price.setText("");
        } else if ("0".equals(price.getText())) {
            price.setText("");
        }
    }

    private void updateBuySell() {
        // Colours orderPane according to which side is selected.
        SideHelper.applySideStyles(orderPane, buyCheck, sellCheck);
    }

    /**
     * Call once when the pad closes; afterwards getTakenBy, setTakenBy and the two search setters
     * would hit the nulled suggest boxes and throw NullPointerException.
     */
    public void cleanup() {
        takenBySuggestBox.destroy();
        placerSuggestBox.destroy();
        takenBySuggestBox = null;
        placerSuggestBox = null;
    }
}
