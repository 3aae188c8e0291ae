/*
 * JavaFX view for an order pad used to tick a working order line. The constructor binds the FXML
 * controls and then wires the taken-by and placer suggest boxes, the order method list, buy/sell
 * styling, date formats and the initial placed date/time. It also creates an
 * OrderDestinationHelper whose callback re-runs updateOrderTypeState, so the price field follows
 * the chosen order type. Button handlers hand off to the presenter, and the getters expose the
 * controls to the presenter and to shared order pad code. destroy releases both suggest boxes, and
 * the methods that use them must not be called after it.
 */
package au.com.bravitro.trademax.client.widget.orderpad.working.tickline;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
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

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The overridden getters and setters below are what OrderView, ComplianceView and HasButtonState
 * require, and they give shared order pad code access to this pad's controls.
 */
public class WorkingTickLineOrderPadView extends AbstractFXView<WorkingTickLineOrderPadPresenter> implements OrderView,
        ComplianceView, HasButtonState {

    /**
     * These fields are injected by FXBinder.createAndBindUi in the constructor and are null until
     * that call returns.
     */
    @FXML private VBox orderPane;
    @FXML private AdviceWidget adviceWidget;
    @FXML private MarketInfoWidget marketInfoWidget;
    @FXML private TextField accountDetails;
    @FXML private TextField accountName;
    @FXML private TextField accountNumber;
    @FXML private RadioButton buyCheck;
    @FXML private Button cancelButton;
    @FXML private DateTextField expiryDate;
    @FXML private TextField opInstruction;
    @FXML private ComboBox<OrderMethodTypeProxy> orderMethod;
    @FXML private TextField placer;
    @FXML private TextField takenBy;
    @FXML private ComboBox<OrderDestinationTypeProxy> orderDestination;
    @FXML private ComboBox<ExchangeMarket> exchangeMarket;
    @FXML private ComboBox<String> currencyCode;
    @FXML private ComboBox<Order.ClientOrderType> orderType;
    @FXML private TextField price;
    @FXML private TextField instrumentId;
    @FXML private RadioButton sellCheck;
    @FXML private Button tickLineButton;
    @FXML private DateTextField placedDateTime;
    @FXML private TextField units;
    @FXML private ComboBox<Order.TimeValidityType> validity;

    /**
     * Both suggest boxes are set to null by destroy, so getTakenBy, setTakenBy, the search setters
     * and setPlacer must not be called after it.
     */
    private SuggestBox<UserProxy> takenBySuggestBox;
    private SuggestBox<String> placerSuggestBox;
    /**
     * Assigned once, at the end of the constructor, after the placed date/time has been filled in.
     */
    private final OrderDestinationHelper orderDestinationHelper;

    /**
     * Static description of a java.util.Date constructor call. It is built once in the static
     * block below and combined with each view instance in the constructor to form the join point
     * passed to TimeProviderAspect.
     */
    private static JoinPoint.StaticPart dateConstructorCall;

    static {
        // The factory is keyed on this source file name and class, so the static part describes a
        // call made from this view.
        Factory factory = new Factory("WorkingTickLineOrderPadView.java", WorkingTickLineOrderPadView.class);
        dateConstructorCall = factory.makeSJP("constructor-call",
                factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 146);
    }

    @Inject
    public WorkingTickLineOrderPadView(final OrderPadHelperFactory orderPadHelperFactory) {
        // This must run first, because every later step reads the FXML fields that it binds.
        initWidget(FXBinder.<WorkingTickLineOrderPadView>createAndBindUi(this));

        // The taken-by box shows up to 15 suggestions in a popup once one character has been
        // typed. Unlike the placer box, it leaves forceSelection at the builder's setting.
        takenBySuggestBox =
                new SuggestBoxBuilder(takenBy).visibleSuggestions(15)
                                              .minimumNumberOfCharacters(1)
                                              .popupSuggestionsDisplay()
                                              .buildDisplay()
                                              .build();

        // The placer box uses the same settings as taken-by plus forceSelection(false). setPlacer
        // writes plain text into this box rather than selecting a suggestion.
        placerSuggestBox =
                new SuggestBoxBuilder(placer).visibleSuggestions(15)
                                             .minimumNumberOfCharacters(1)
                                             .popupSuggestionsDisplay()
                                             .buildDisplay()
                                             .forceSelection(false)
                                             .build();
        configureOrderMethod();
        // configureBuySell styles the pane immediately, so the initial buy/sell state is shown
        // before the user changes anything.
        configureBuySell();

        // Set the date/time format for the DateTextFields;
        expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        // The placed time keeps hours and minutes with a two-digit year, while the expiry date
        // above is date-only.
        placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
        // The placed time is adjusted by the server time offset through TimeProviderAspect
        JoinPoint dateJoinPoint = Factory.makeJP(dateConstructorCall, this, null);
        // The aspect receives a closure holding this view and the join point. Running that closure
        // calls serverTimeNow, which gives the local time, and the aspect's Object result is cast
        // to Date before being shown.
        placedDateTime.setDateValue((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
                new PlacedDateTimeClosure(new Object[] {this, dateJoinPoint}).linkClosureAndJoinPoint(4096)));
        // This replaces the index-0 selection made in configureOrderMethod, so PHONE is the
        // starting method whatever the enum order.
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);

        // The helper is given the market, currency, destination, order type, validity and expiry
        // controls plus null for one slot. Its callback routes to the private updateOrderTypeState
        // so that the price field tracks the selected order type.
        orderDestinationHelper = orderPadHelperFactory.newOrderTypeHelper(exchangeMarket,
                                                                          currencyCode,
                                                                          orderDestination,
                                                                          orderType,
                                                                          validity,
                                                                          expiryDate,
                                                                          null,
                                                                          new OrderDestinationHelper.UpdateOrderTypeStateCallback() {
                                                                              @Override
                                                                              public void updateOrderTypeState() {
                                                                                  WorkingTickLineOrderPadView.this
                                                                                                              .updateOrderTypeState();
                                                                              }
                                                                          });
    }

    public void setDestinationAndOrderType(final Instrument instrument,
                                           final OrderDestinationTypeProxy orderDestination,
                                           final ExchangeMarket exchangeMarket, final String currencyCode,
                                           final Order.ClientOrderType orderType,
                                           final Order.TimeValidityType timeValidityType) {
        // Passes the instrument and the placeholder destination, market, currency, order type and
        // validity straight to the helper, which owns those combo boxes.
        orderDestinationHelper.setPlaceHolderOrderValues(instrument,
                                                         orderDestination,
                                                         exchangeMarket,
                                                         currencyCode,
                                                         orderType,
                                                         timeValidityType);

    }

    private void configureOrderMethod() {
        // The list is filled with every OrderMethodTypeProxy value, shown through
        // EnumStringConverter, and the first entry is selected.
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter((StringConverter) new EnumStringConverter());
        orderMethod.getSelectionModel().select(0);
    }

    private void configureBuySell() {
        // Both radio buttons trigger the same restyle, so a change to either one re-applies the
        // side styles to the whole pane.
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

        // Styles the pane for the current selection, because the listeners fire only on later
        // changes.
        updateBuySell();
    }

    public void initFocus() {
        // Puts the cursor in the placer field, the first input the user is expected to fill.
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
     * Forwards to the presenter, and the event itself is not used; onTickLine does the same for
     * the tick-line action.
     */
    public void onCancel(ActionEvent e) {
        getPresenter().cancel();
    }

    public void onTickLine(ActionEvent e) {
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
     * Returns the object selected in the suggest box, not the raw text in the takenBy field.
     */
    @Override
    public UserProxy getTakenBy() {
        return takenBySuggestBox.getSelectedObject();
    }

    @Override
    public void setTakenBy(final UserProxy user) {
        // A non-null user is wrapped as a suggestion with score 0.0f and selected, while null
        // clears the selection.
        takenBySuggestBox.setSelectedSuggestion(user != null
                ? new TakenBySuggestBoxSearch.TakenBySuggestion(user, 0.0f)
                : null);
    }

    public TextField getOpInstruction() {
        return opInstruction;
    }

    @Override
    public TextField getPlacer() {
        return placer;
    }

    public void setPlacer(String placer) {
        // Sets the text through the suggest box rather than directly on the placer field.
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

    /**
     * Returns the local clock time and ignores both parameters. It is reached only through
     * PlacedDateTimeClosure.run, so the aspect controls when it is called.
     */
    static final Date serverTimeNow(WorkingTickLineOrderPadView view, JoinPoint point) {
        return new Date();
    }


    @Override
    public ButtonState getButtonState() {
        // Builds a new ButtonState on each call, pairing the tick-line and cancel buttons.
        return new ButtonState(tickLineButton, cancelButton);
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
     * Package-private hook that passes order pad defaults to the helper, which applies them to the
     * controls it manages.
     */
    void updateDefaults(OrderPadDefaultsProxy defaultsProxy) {
        this.orderDestinationHelper.configureDefaultValues(defaultsProxy);
    }


    private void updateOrderTypeState() {
        final Order.ClientOrderType selectedValue = orderType.getValue();
        // Price is enabled only when an order type is selected and it canHaveLimitPrice. With no
        // selection, notLimit is true, so the price field is disabled and cleared.
        final boolean notLimit = selectedValue == null || !selectedValue.canHaveLimitPrice();

        price.setDisable(notLimit);
        if (notLimit) {
            price.setText("");
        } else {
            // When a limit-capable type is selected, a price of "0" is cleared to leave the field
            // empty, while any other text such as "1.25" is kept.
            if ("0".equals(price.getText())) {
                price.setText("");
            }
        }
    }

    private void updateBuySell() {
        // Restyles orderPane according to which of the buy and sell radio buttons is selected.
        SideHelper.applySideStyles(this.orderPane, this.buyCheck, this.sellCheck);
    }

    public void destroy() {
        // Each suggest box is destroyed before its reference is cleared, and a second call to
        // destroy would dereference null.
        takenBySuggestBox.destroy();
        placerSuggestBox.destroy();
        takenBySuggestBox = null;
        placerSuggestBox = null;
    }

}
