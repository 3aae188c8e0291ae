/*
 * A JavaFX view for amending a working order line: the constructor binds the FXML controls, builds
 * the placer and taken-by suggest boxes, and attaches listeners that keep dependent fields
 * enabled, disabled or cleared. Field availability comes from OrderPadFieldRules, applied in
 * updateOrderTypeState, which the OrderDestinationHelper calls back into whenever it changes
 * destination or order-type state. The placed date is seeded with a Date obtained by handing a
 * CurrentDateClosure to TimeProviderAspect. Button actions and destination changes are passed on
 * to the presenter, and destroy releases the suggest boxes when the view is discarded.
 */
package au.com.bravitro.trademax.client.widget.orderpad.working.amendline;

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
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.advice.AdviceWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SideHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules;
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
import javafx.util.StringConverter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class WorkingAmendLineOrderPadView extends AbstractFXView<WorkingAmendLineOrderPadPresenter> implements OrderView, ComplianceView, HasButtonState {
    @FXML
    private VBox orderPane;

    @FXML
    private MarketInfoWidget marketInfoWidget;

    @FXML
    private AdviceWidget adviceWidget;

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
    private ComboBox<Order.ClientOrderType> orderType;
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
    private ComboBox<Order.TimeValidityType> validity;

    @FXML
    private ComboBox<OrderDestinationTypeProxy> orderDestination;
    @FXML
    private ComboBox<ExchangeMarket> exchangeMarket;
    @FXML
    private ComboBox<String> currencyCode;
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
    private Button destinationParametersButton;

    // non fxml components
    private SuggestBox<UserProxy> takenBySuggestBox;
    /**
     * Unlike takenBy, this box is built with forceSelection(false), and its value is written as
     * plain text through setPlacer rather than as a selected object.
     */
    private SuggestBox<String> placerSuggestBox;
    /**
     * Created at the end of the constructor, so the listeners registered earlier in the
     * constructor exist before the helper does.
     */
    private final OrderDestinationHelper orderDestinationHelper;
    /**
     * Queried with the current destination, market, order type and validity to decide which
     * optional quantity and flag fields may be edited.
     */
    private final OrderPadFieldRules orderPadFieldRules;

    // join point describing the "new Date()" call intercepted by the time provider aspect
    private static JoinPoint.StaticPart dateConstructionPart;

    static {
        // Runs when the class is initialised, before any constructor, so dateConstructionPart is
        // already set when the constructor builds its JoinPoint.
        initJoinPoints();
    }

    @Inject
    public WorkingAmendLineOrderPadView(final OrderPadHelperFactory orderPadHelperFactory, final OrderPadFieldRules orderPadFieldRules) {
        this.orderPadFieldRules = orderPadFieldRules;
        // Must come first: the @FXML fields are only populated by this binding, and every
        // following step dereferences them.
        initWidget(FXBinder.createAndBindUi(this));

        // Both suggest boxes show up to 15 suggestions in a popup once at least one character has
        // been typed.
        this.takenBySuggestBox = new SuggestBoxBuilder(takenBy).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().build();
        this.placerSuggestBox = new SuggestBoxBuilder(placer).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();

        // Each configure step registers its listeners and applies the initial state at once;
        // updateBuySell consults the presenter if the sell button starts out selected.
        configureOrderMethod();
        configureValidity();
        configureBuySell();
        configureUndisclosed();

        // Expiry has day precision with a four-digit year, while the placed time is shown to the
        // minute with a two-digit year.
        this.expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        this.placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));

        // the current date is routed through the aspect so it is adjusted by the server time offset
        DateTextField placedDateTime = this.placedDateTime;
        // The view is passed as the join point's this-object and there is no target object.
        JoinPoint point = Factory.makeJP(dateConstructionPart, this, null);
        TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
        // The element order here must match the indices CurrentDateClosure.run reads.
        Object[] closureState = new Object[2];
        closureState[0] = this;
        closureState[1] = point;
        // The closure's run yields a new Date from currentDate; whatever the aspect returns is
        // cast to Date, so it has to be a Date or null.
        placedDateTime.setDateValue((Date) aspect.serverTimeOffsetDate(new CurrentDateClosure(closureState).linkClosureAndJoinPoint(4096)));

        // Overrides the select(0) made in configureOrderMethod, so phone is the starting method
        // whatever the enum order is.
        this.orderMethod.setValue(OrderMethodTypeProxy.PHONE);

        // The helper receives the destination, market, currency, type, validity, expiry and price
        // controls; its callback runs the private updateOrderTypeState so that field availability
        // follows any change the helper makes.
        this.orderDestinationHelper = orderPadHelperFactory.newOrderTypeHelper(exchangeMarket, currencyCode, orderDestination, orderType, validity, expiryDate, price, new OrderDestinationHelper.UpdateOrderTypeStateCallback() {
            @Override
            public void updateOrderTypeState() {
                WorkingAmendLineOrderPadView.this.updateOrderTypeState();
            }
        });

        // The listener below only reacts to later changes, so the button state for the value
        // already selected is set here.
        this.destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(this.orderDestination.getSelectionModel().getSelectedItem()));
        this.orderDestination.valueProperty().addListener(new ChangeListener<OrderDestinationTypeProxy>() {
            @Override
            public void changed(final ObservableValue<? extends OrderDestinationTypeProxy> observableValue, final OrderDestinationTypeProxy oldValue, final OrderDestinationTypeProxy newValue) {
                destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(newValue));
                // The button state is updated before the presenter hears about the new
                // destination.
                getPresenter().onDestinationChanged(newValue);
            }
        });
    }

    /**
     * The helper takes the destination before the exchange market, the reverse of this method's
     * parameter order.
     */
    public void setDestinationAndOrderType(final Instrument instrument, final ExchangeMarket exchangeMarket, final String currency, final OrderDestinationTypeProxy orderDestination, final Order.ClientOrderType clientOrderType, final Order.TimeValidityType validityType) {
        this.orderDestinationHelper.setPlaceHolderOrderValues(instrument, orderDestination, exchangeMarket, currency, clientOrderType, validityType);
    }

    private void configureOrderMethod() {
        // Offers every enum constant; select(0) then picks the first constant until the
        // constructor sets PHONE.
        this.orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        // The raw cast lets the untyped EnumStringConverter serve as the combo's StringConverter.
        this.orderMethod.setConverter((StringConverter) new EnumStringConverter());
        this.orderMethod.getSelectionModel().select(0);
    }

    private void configureValidity() {
        this.validity.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Order.TimeValidityType>() {
            @Override
            public void changed(final ObservableValue<? extends Order.TimeValidityType> observableValue, final Order.TimeValidityType oldValue, final Order.TimeValidityType newValue) {
                WorkingAmendLineOrderPadView.this.updateExpiryDateState();
            }
        });

        // Applied once for the current value because the listener fires only on changes.
        updateExpiryDateState();
    }

    private void configureBuySell() {
        this.buyCheck.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> observableValue, final Boolean aBoolean, final Boolean aBoolean1) {
                // Both side buttons share one handler; the result depends only on whether
                // sellCheck is selected when it runs.
                updateBuySell();
            }
        });
        this.sellCheck.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> observableValue, final Boolean aBoolean, final Boolean aBoolean1) {
                updateBuySell();
            }
        });

        // Applies the side styles and the short-sell field state for the initial selection.
        updateBuySell();
    }

    private void configureUndisclosed() {
        this.undisclosed.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> observableValue, final Boolean aBoolean, final Boolean newValue) {
                // Ticking undisclosed clears and locks displayed units; unticking unlocks the field
                // only where the rules allow it.
                if (newValue) {
                    // The displayed quantity cannot coexist with an undisclosed order, so any
                    // entered value is discarded.
                    displayedUnits.setText("");
                }
                // For example, when undisclosed is unticked but the rules reject displayed
                // quantity for the current combination, the field stays disabled.
                displayedUnits.setDisable(newValue || !orderPadFieldRules.supportsDisplayedQuantity(orderDestination.getValue(), exchangeMarket.getValue(), orderType.getValue(), validity.getValue()));}
        });
    }

    public void initFocus() {
        // The placer field takes the initial keyboard focus.
        this.placer.requestFocus();
    }

    public void onShowDestinationParameters(final ActionEvent actionEvent) {
        // Action handlers change no fields themselves; the presenter does the work.
        getPresenter().showDestinationParameters();
    }

    @Override
    public void setTakenBySearches(final List<SuggestBoxSearchCategory<UserProxy>> searches) {
        // The taken-by and placer boxes are given their search categories separately.
        takenBySuggestBox.setSearches(searches);
    }

    @Override
    public void setPlacerSearches(final List<SuggestBoxSearchCategory<String>> searches) {
        placerSuggestBox.setSearches(searches);
    }

    public void onCancel(final ActionEvent actionEvent) {
        getPresenter().cancel();
    }

    public void onAmend(final ActionEvent actionEvent) {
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

    public TextField getUnits() { return units; }

    public TextField getShortSellQuantity() { return shortSellQuantity; }

    public ComboBox<Order.TimeValidityType> getValidity() { return validity; }

    public ComboBox<Order.ClientOrderType> getOrderType() { return orderType; }

    @Override
    public UserProxy getTakenBy() { return takenBySuggestBox.getSelectedObject(); }

    @Override
    public void setTakenBy(final UserProxy takenBy) {
        // A null user clears the selection; otherwise the user is wrapped in a TakenBySuggestion
        // so getTakenBy can read it back through getSelectedObject.
        takenBySuggestBox.setSelectedSuggestion(takenBy == null ? null :
                new TakenBySuggestBoxSearch.TakenBySuggestion(takenBy, 0.0f));
    }

    public TextField getOpInstruction() { return opInstruction; }

    @Override
    public TextField getPlacer() { return placer; }
    public void setPlacer(final String placer) {
        // Sets only the text, because placer values are free text rather than selected objects.
        placerSuggestBox.setText(placer);
    }

    public ComboBox<OrderMethodTypeProxy> getOrderMethod() { return orderMethod; }

    @Override
    public DateTextField getPlacedDateTime() { return placedDateTime; }

    public TextField getDisplayedUnits() { return displayedUnits; }

    public CheckBox getUndisclosed() { return undisclosed; }

    public TextField getMinimumExecutionQuantity() { return minimumExecutionQuantity; }

    public CheckBox getSingleFillMinimumQuantity() { return singleFillMinimumQuantity; }

    public CheckBox getPreferenceOnly() { return preferenceOnly; }

    public ComboBox<OrderDestinationTypeProxy> getOrderDestination() {
        return orderDestination;
    }

    public ComboBox<ExchangeMarket> getExchangeMarket() {
        return this.exchangeMarket;
    }

    public ComboBox<String> getCurrencyCode() {
        return this.currencyCode;
    }

    public AdviceWidget getAdviceWidget() {
        return adviceWidget;
    }

    public MarketInfoWidget getMarketInfoWidget() {
        return marketInfoWidget;
    }

    public ObservableValue<String> unitsProperty() {
        // Returns the live text property so callers can observe edits to the units field.
        return units.textProperty();
    }

    @Override
    public ButtonState getButtonState() {
        // Returns a new ButtonState wrapping the amend and cancel buttons on every call.
        return new ButtonState(amendLineButton, cancelButton);
    }

    void updateDefaults(final OrderPadDefaultsProxy defaultsProxy) {
        // Default values for the destination-related controls are applied by the helper, not by
        // this view.
        this.orderDestinationHelper.configureDefaultValues(defaultsProxy);
    }

    private void updateExpiryDateState() {
        Order.TimeValidityType selectedValue = validity.getValue();

        // Any value other than DATE, including null, disables the expiry field and clears its
        // date, so a stale expiry is not kept once the validity changes.
        boolean notDateExpiry = selectedValue != Order.TimeValidityType.DATE;
        expiryDate.setDisable(notDateExpiry);
        if (notDateExpiry) {
            expiryDate.dateValueProperty().set(null);
        }
    }

    private void updateOrderTypeState() {
        Order.ClientOrderType selectedValue = orderType.getValue();

        // A null order type counts as one without a limit price, which disables and empties the
        // price.
        boolean notLimit = selectedValue == null || !selectedValue.canHaveLimitPrice();
        price.setDisable(notLimit);
        if (notLimit) {
            price.setText("");
        } else if ("0".equals(price.getText())) {
            price.setText("");
        }

        OrderDestinationTypeProxy orderDestination = this.orderDestination.getValue();
        ExchangeMarket exchangeMarket = this.exchangeMarket.getValue();

        // Each optional field follows one pattern: when the rules reject it, its value is cleared
        // and it is disabled.
        boolean supportsDisplayedQty = orderPadFieldRules.supportsDisplayedQuantity(orderDestination, exchangeMarket, selectedValue, validity.getValue());
        if (!supportsDisplayedQty) {
            displayedUnits.setText("");
        }
        // Stays disabled while undisclosed is ticked even if the rules allow it, matching the
        // undisclosed listener.
        displayedUnits.setDisable(!supportsDisplayedQty || undisclosed.isSelected());

        boolean supportsUndisclosed = orderPadFieldRules.supportsUndisclosed(orderDestination, exchangeMarket, selectedValue, validity.getValue());
        if (!supportsUndisclosed) {
            // Unticking here fires the undisclosed listener, which re-evaluates whether displayed
            // units may be edited.
            undisclosed.setSelected(false);
        }
        undisclosed.setDisable(!supportsUndisclosed);

        boolean supportsMeq = orderPadFieldRules.supportsMinimumExecutionQuantity(orderDestination, exchangeMarket, selectedValue, validity.getValue());
        if (!supportsMeq) {
            minimumExecutionQuantity.setText("");
        }
        minimumExecutionQuantity.setDisable(!supportsMeq);

        boolean supportsSingleFill = orderPadFieldRules.supportsSingleFillMinimumQuantity(orderDestination, exchangeMarket, selectedValue, validity.getValue());
        if (!supportsSingleFill) {
            singleFillMinimumQuantity.setSelected(false);
        }
        singleFillMinimumQuantity.setDisable(!supportsSingleFill);

        // Unlike the other checks, preference-only does not depend on the validity.
        boolean supportsPreferenceOnly = orderPadFieldRules.supportsPreferenceOnly(orderDestination, exchangeMarket, selectedValue);
        if (!supportsPreferenceOnly) {
            preferenceOnly.setSelected(false);
        }
        preferenceOnly.setDisable(!supportsPreferenceOnly);

    }

    private void updateBuySell() {
        // Side styling is applied on the order pane before the short-sell field is adjusted.
        SideHelper.applySideStyles(orderPane, buyCheck, sellCheck);
        final boolean isSell = sellCheck.isSelected();
        if (isSell) {
            // A sell enables short-sell entry only if the presenter allows short sells, and the
            // quantity resets to "0" on every side change; a buy disables and empties it.
            shortSellQuantity.setDisable(!getPresenter().canExecuteShortSells());
            shortSellQuantity.setText("0");
        } else {
            shortSellQuantity.setDisable(true);
            shortSellQuantity.setText("");
        }
    }

    public void setShortSellEnabled(final boolean enabled) {
        // Overrides the enablement set by updateBuySell until the next side change recomputes it.
        this.shortSellQuantity.setDisable(!enabled);
    }

    public void destroy() {
        // After this call the suggest boxes are null, so getTakenBy, setTakenBy, setPlacer, the
        // search setters and a second destroy must not be called.
        this.takenBySuggestBox.destroy();
        this.placerSuggestBox.destroy();

        this.takenBySuggestBox = null;
        this.placerSuggestBox = null;
    }

    public void setPriceEnabled(final boolean enabled) {
        // Overrides the state set by updateOrderTypeState until the next time that method runs.
        price.setDisable(!enabled);
    }

    static final Date currentDate(final WorkingAmendLineOrderPadView view, final JoinPoint point) {
        // Both parameters are ignored; they exist so CurrentDateClosure can pass its state, and
        // the result is the system clock's current time.
        return new Date();
    }

    private static void initJoinPoints() {
        // Builds the static join-point description of a java.util.Date constructor call that the
        // constructor attaches to each JoinPoint it creates for this view.
        Factory factory = new Factory("WorkingAmendLineOrderPadView.java", WorkingAmendLineOrderPadView.class);
        dateConstructionPart = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 175);
    }

}
