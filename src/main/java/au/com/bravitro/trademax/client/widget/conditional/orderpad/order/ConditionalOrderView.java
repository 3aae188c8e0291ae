/*
 * Drives a JavaFX form for a conditional order: a trigger (instrument, fixed or trailing price
 * condition, an optional volume condition and a time window) and the order placed for it (account,
 * instrument, side, destination, brokerage). The constructor binds the FXML controls, builds the
 * suggest boxes, fills the trigger combo boxes and attaches listeners. Most listeners end in
 * updateDefaultValues, which asks the presenter to refresh defaults unless disableDefaults is set.
 * Choosing a trigger instrument opens a market data subscription, and the Instrument it delivers
 * is kept in selectedTriggerInstrumentProperty, which drives the trigger exchange market, price
 * spinner and currency lists. clear resets the form with defaults suspended, and cleanup detaches
 * listeners and destroys the suggest boxes, after which any method that touches a suggest box
 * fails.
 */
package au.com.bravitro.trademax.client.widget.conditional.orderpad.order;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadAdminFeeScaleProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageScaleProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerageType;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.drag.DragUtil;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.search.TakenBySuggestBoxSearch;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.conditional.orderpad.ConditionalOrderPadMode;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadHelperFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.BrokerageView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ComplianceView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.advice.AdviceWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SideHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.regulatory.RegulatoryWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.settlement.SettlementWidget;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import jfxtras.scene.control.CalendarTimeTextField;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ConditionalOrderView extends AbstractFXView<ConditionalOrderPresenter> implements ComplianceView, BrokerageView, OrderView
{


    /**
     * The advice and settlement widgets are cleared by clear and are otherwise only handed out
     * through getters; the regulatory and market info widgets are never cleared here.
     */
    @FXML
    private AdviceWidget adviceWidget;

    @FXML
    private SettlementWidget settlementWidget;

    @FXML
    private RegulatoryWidget regulatoryWidget;

    @FXML
    private MarketInfoWidget marketInfoWidget;

    /**
     * A second market info widget, separate from marketInfoWidget, for the trigger side of the
     * form; this class only hands it out through getTriggerMarketInfoWidget and never fills it
     * itself.
     */
    @FXML
    private MarketInfoWidget triggerMarketInfoWidget;

    @FXML
    private TextField accountDetails;

    @FXML
    private TextField accountName;

    @FXML
    private TextField accountNumber;

    /**
     * Admin fee scale choice, shown by its description through the converter set in
     * configureBrokerage, and hidden together with its label for PIMS accounts by
     * updateAccountValues.
     */
    @FXML
    private ComboBox<OrderPadAdminFeeScaleProxy> adminFee;

    @FXML
    private Label miscFeeLabel;

    @FXML
    private TextField miscFeeValue;

    @FXML
    private Label adminFeeLabel;

    @FXML
    private TextField adminFeeValue;

    @FXML
    private TextField boInstruction;

    @FXML
    private ComboBox<BrokerageType> brokerageType;

    @FXML
    private TextField brokerageValue;

    /**
     * Scale choice shown instead of brokerageValue when the brokerage type is SCALE; each scale is
     * displayed by its description text.
     */
    @FXML
    private ComboBox<OrderPadBrokerageScaleProxy> brokerageValueList;

    /**
     * Buy and Sell radios: in fixed price mode the user picks one, while trailing mode disables
     * both and selects one from the trailing direction. clear leaves both unselected.
     */
    @FXML
    private RadioButton buyCheck;

    /**
     * Disabled by updateOrderTypeState whenever the chosen order type cannot carry a limit price.
     */
    @FXML
    private Button calculateButton;

    @FXML
    private TextField cnoteComment;

    @FXML
    private TextField commission;

    /**
     * Order expiry date, shown as dd/MM/yyyy; it is passed to the OrderDestinationHelper together
     * with the validity box.
     */
    @FXML
    private DateTextField expiryDate;

    @FXML
    private Label gstLabel;

    @FXML
    private TextField gst;

    @FXML
    private Label minBrokerageLabel;

    @FXML
    private TextField minBrokerage;

    @FXML
    private TextField opInstruction;

    @FXML
    private TextField crossReference;

    /**
     * Container for the trigger controls; setMode disables it as a whole in CANCEL mode.
     */
    @FXML
    private Node triggerDetailsPane;

    /**
     * Container for the order controls; setMode disables it in CANCEL mode, and
     * SideHelper.applySideStyles receives it whenever the side changes.
     */
    @FXML
    private Node orderPane;

    @FXML
    private ComboBox<OrderMethodTypeProxy> orderMethod;

    /**
     * Order style choice; any selection change marks orderStyleDirty, so code that sets it
     * programmatically clears the flag afterwards.
     */
    @FXML
    private ComboBox<Order.OrderStyleType> orderOperation;

    @FXML
    private TextField placer;

    @FXML
    private TextField takenBy;

    @FXML
    private ComboBox<Order.ClientOrderType> orderType;

    /**
     * Bulk order tick; setBulkOrderEnabled controls whether it can be changed and clear unticks
     * it.
     */
    @FXML
    private CheckBox bulkOrder;

    /**
     * Limit price spinner; getPrice hands out its inner number field while getPriceSpinner hands
     * out the spinner itself. updateOrderTypeState disables and blanks it for order types that
     * cannot carry a limit price.
     */
    @FXML
    private PriceSpinner price;

    @FXML
    private TextField instrumentId;

    @FXML
    private RadioButton sellCheck;

    @FXML
    private TextField srn;

    @FXML
    private DateTextField placedDateTime;

    @FXML
    private TextField estimatedValue;

    @FXML
    private TextField tradeValue;

    @FXML
    private TextField units;

    /**
     * Short sell quantity, enabled only while Sell is selected and the presenter allows short
     * sells; updateBuySell writes "0" for a sell and "" otherwise.
     */
    @FXML
    private TextField shortSellQuantity;

    @FXML
    private ComboBox<Order.TimeValidityType> validity;

    @FXML
    private ComboBox<ExchangeMarket> exchangeMarket;

    /**
     * Order currency and exchange market; a change to either refreshes defaults, and both are
     * passed to the OrderDestinationHelper.
     */
    @FXML
    private ComboBox<String> currencyCode;

    @FXML
    private ComboBox<String> settlementCurrencyCode;

    @FXML
    private ComboBox<OrderDestinationTypeProxy> orderDestination;

    @FXML
    private Button destinationParametersButton;

    /**
     * Displayed units; disabled by the undisclosed tick and by updateOrderTypeState when the field
     * rules do not support it for the current combination.
     */
    @FXML
    private TextField displayedUnits;

    @FXML
    private CheckBox undisclosed;

    @FXML
    private TextField minimumExecutionQuantity;

    @FXML
    private CheckBox singleFillMinimumQuantity;

    @FXML
    private CheckBox preferenceOnly;

    @FXML
    private TextField triggerInstrumentId;

    @FXML
    private ComboBox<ExchangeMarket> triggerExchangeMarket;

    @FXML
    private ComboBox<String> triggerCurrencyCode;

    /**
     * Trigger reference price, usable only in fixed price mode; updateTriggerPriceSpinner points
     * the spinner at the trigger Instrument.
     */
    @FXML
    private PriceSpinner referencePrice;

    @FXML
    private TextField referenceVolume;

    /**
     * updatePriceTriggerType reads only fixedPriceRadio, so trailing mode is simply fixed price
     * unselected; trailingPriceRadio itself is read by updateBuySellDirection.
     */
    @FXML
    private RadioButton fixedPriceRadio;

    @FXML
    private RadioButton trailingPriceRadio;

    /**
     * Enabled and disabled together with referencePriceType1 in updatePriceTriggerType; both
     * belong to fixed price mode, whereas referencePriceType2 belongs to trailing mode.
     */
    @FXML
    private ComboBox<ClientConditionalOrder.ConditionalOrderComparisonType> priceComparisonType1;

    @FXML
    private ComboBox<ClientConditionalOrder.ConditionalOrderReferencePriceType> referencePriceType1;

    @FXML
    private ComboBox<ClientConditionalOrder.ConditionalOrderTrailingDirectionType> trailingDirectionType;

    @FXML
    private ComboBox<ClientConditionalOrder.ConditionalOrderReferencePriceType> referencePriceType2;

    /**
     * Ticks the optional volume condition; while unticked, referenceVolume is blanked and both
     * volume controls are disabled.
     */
    @FXML
    private CheckBox referenceVolumeCheckBox;

    @FXML
    private ComboBox<ClientConditionalOrder.ConditionalOrderComparisonType> volumeComparisonType;

    @FXML
    private ComboBox<ClientConditionalOrder.ConditionalOrderOffsetType> offsetType;

    /**
     * Trailing offset amount, in the unit chosen in offsetType; it is blanked whenever fixed price
     * mode is applied.
     */
    @FXML
    private TextField offsetValue;

    /**
     * Trigger window start and stop; the constructor seeds them with 10:00 and 16:00 of the
     * current day, and clear sets both to null.
     */
    @FXML
    private CalendarTimeTextField triggerStartTime;

    @FXML
    private CalendarTimeTextField triggerStopTime;

    /**
     * Trigger expiry; the constructor seeds it with midnight 90 days ahead and clear sets it to
     * null.
     */
    @FXML
    private DateTextField triggerExpiryTimestamp;

    /**
     * Each suggest box wraps the matching text field (instrumentId, triggerInstrumentId,
     * accountNumber, takenBy, placer) and holds the selected object for it; cleanup destroys all
     * five and sets these fields to null.
     */
    private SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;
    private SuggestBox<InstrumentSearchResultProxy> triggerInstrumentSuggestBox;
    private SuggestBox<AccountProxy> accountSuggestBox;
    private SuggestBox<UserProxy> takenBySuggestBox;
    private SuggestBox<String> placerSuggestBox;
    /**
     * Set by orderOperationChangeListener on any style change, cleared by clearOrderStyleDirty,
     * and read through isOrderStyleDirty.
     */
    private boolean orderStyleDirty = false;
    /**
     * Records that a brokerage setting changed; areBrokerageFieldsDirty reads it and
     * clearBrokerageDirty resets it.
     */
    private final DirtyListener brokerageFieldsDirtyListener = new DirtyListener();
    /**
     * While true, updateDefaultValues skips the presenter call; clear sets it for the length of
     * its reset so the many field writes do not each trigger a defaults refresh.
     */
    private boolean disableDefaults = false;
    private final OrderPadFieldRules orderPadFieldRules;
    /**
     * Shared by every input registered in configureBrokerage, so a change to units, price, side,
     * instrument, account or any brokerage setting blanks the computed estimate fields until
     * brokerage is calculated again.
     */
    private final InvalidationListener calculationInvalidatedListener = new InvalidationListener()
    {
        @Override
        public void invalidated(Observable observable)
        {
            clearBrokerageEstimateFields();
        }
    };
    /**
     * Built in the constructor from the exchange market, currency, destination, order type,
     * validity, expiry and price controls; it calls back into updateOrderTypeState and holds the
     * validity dirty state that isTimeValidityDirty and clearValidityDirty delegate to.
     */
    private final OrderDestinationHelper orderDestinationHelper;
    /**
     * Listeners are kept in fields rather than passed inline so cleanup can hand the same
     * instances to removeListener.
     */
    private ChangeListener<Boolean> updateBuySellListener;
    private ChangeListener<Boolean> undisclosedChangeListener;
    private final ChangeListener<OrderDestinationTypeProxy> orderDestinationChangeListener;
    private ChangeListener<BrokerageType> brokerageTypeChangeListener;
    private ChangeListener<Order.OrderStyleType> orderOperationChangeListener;
    private final ChangeListener<AccountProxy> accountChangeListener;
    private final ChangeListener<InstrumentSearchResultProxy> instrumentChangeListener;
    private final ChangeListener<ExchangeMarket> exchangeMarketChangeListener;
    private final ChangeListener<String> currencyCodeChangeListener;

    private final AppContext appContext;
    /**
     * Market data Instrument for the trigger, filled asynchronously by the subscription callback;
     * its listener rebuilds the trigger exchange markets, price spinner and currency codes.
     */
    private final Property<Instrument> selectedTriggerInstrumentProperty = new SimpleObjectProperty<Instrument>();
    private final InstrumentSubscriptionManager instrumentSubscriptionManager;
    /**
     * Subscription for the current trigger instrument; at most one is open, because
     * updateSelectedTriggerInstrument unsubscribes the old handle before opening a new one and
     * cleanup closes the last one.
     */
    private SubscriptionHandle triggerInstrumentSubscriptionHandle;

    @Inject
    public ConditionalOrderView(final OrderPadHelperFactory orderPadHelperFactory, final OrderPadFieldRules orderPadFieldRules,
            AppContext appContext, InstrumentSubscriptionManager instrumentSubscriptionManager)
    {
        this.orderPadFieldRules = orderPadFieldRules;
        this.appContext = appContext;
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;

        // No control field has a value before this call, so it must precede everything below.
        initWidget(FXBinder.createAndBindUi(this));

        // Placed time is shown to the minute with a two-digit year; seconds are not displayed.
        placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));

        /* to enable drag and drop of instruments */
        instrumentId.setOnDragOver(new EventHandler<DragEvent>()
        {
            @Override
            public void handle(DragEvent dragEvent)
            {
                // Inside this handler the local variable shadows the instrumentId TextField field
                // of the same name.
                InstrumentId instrumentId = DragUtil.getInstrumentId(dragEvent);
                /* data is dragged over the target */
                /* accept it only if it carries an instrument id */
                if (dragEvent.getGestureSource() != instrumentId && instrumentId != null)
                {
                    /* allow for both copying and moving, whatever user chooses */
                    dragEvent.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }

                // Consumed whether or not a transfer mode was accepted, so the event does not
                // travel on to parent nodes.
                dragEvent.consume();
            }
        });

        instrumentId.setOnDragDropped(new EventHandler<DragEvent>()
        {
            @Override
            public void handle(DragEvent dragEvent)
            {
                InstrumentId instrumentId = DragUtil.getInstrumentId(dragEvent);
                if (instrumentId != null)
                {
                    // true marks this selection as coming from a drop; the instrument suggest box
                    // listener passes false to the same presenter call.
                    getPresenter().onInstrumentChanged(instrumentId, true);
                }
                // Reported complete even when no instrument id was found, so the drag source is
                // told the drop succeeded either way.
                dragEvent.setDropCompleted(true);

                dragEvent.consume();
            }
        });

        // Both instrument boxes show up to 15 suggestions in a popup; the trigger box gets its own
        // listener just below, while the order box is wired later through
        // instrumentChangeListener.
        instrumentSuggestBox = new SuggestBoxBuilder(instrumentId).visibleSuggestions(15).popupSuggestionsDisplay().buildDisplay().build();
        triggerInstrumentSuggestBox = new SuggestBoxBuilder(triggerInstrumentId).visibleSuggestions(15).popupSuggestionsDisplay().buildDisplay().build();
        // Any change in the chosen trigger instrument reconciles the market data subscription with
        // it.
        triggerInstrumentSuggestBox.selectedObjectProperty().addListener(new ChangeListener<InstrumentSearchResultProxy>()
        {
            @Override
            public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observableValue, InstrumentSearchResultProxy oldValue, InstrumentSearchResultProxy newValue)
            {
                updateSelectedTriggerInstrument();
            }
        });
        // Run once so the subscription state matches whatever the box holds at start.
        updateSelectedTriggerInstrument();

        // The account list view is made wider, 700 pixels, than those of the other boxes.
        accountSuggestBox = new SuggestBoxBuilder(accountNumber).visibleSuggestions(15).popupSuggestionsDisplay().preferredListViewWidth(700d).buildDisplay().build();
        // Taken by and placer searches start from the first typed character.
        takenBySuggestBox = new SuggestBoxBuilder(takenBy).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().build();
        // The only box built with forceSelection(false); getPlacer exposes its text field rather
        // than a selected object.
        placerSuggestBox = new SuggestBoxBuilder(placer).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();

        // These run before the trigger defaults are set; configureBuySell already calls
        // updateBuySell, which reaches updateDefaultValues.
        configureOrderOperation();
        configureOrderMethod();
        configureBuySell();
        configureUndisclosed();
        configureTriggerExchangeMarkets();

        // Fixed price is the starting mode; the listener is attached afterwards and
        // updatePriceTriggerType is then called directly, because setting the value before the
        // listener exists fires nothing.
        fixedPriceRadio.setSelected(true);

        fixedPriceRadio.selectedProperty().addListener(new InvalidationListener()
        {
            @Override
            public void invalidated(Observable observable)
            {
                updatePriceTriggerType();
            }
        });
        updatePriceTriggerType();

        // The volume condition starts off; the direct call to updateVolumeComparisonType below
        // then blanks referenceVolume and disables both volume controls.
        referenceVolumeCheckBox.setSelected(false);

        referenceVolumeCheckBox.selectedProperty().addListener(new InvalidationListener()
        {
            @Override
            public void invalidated(Observable observable)
            {
                updateVolumeComparisonType();
            }
        });
        updateVolumeComparisonType();

        // Changing the trailing direction, or switching in or out of trailing mode, re-derives the
        // side in updateBuySellDirection.
        trailingDirectionType.valueProperty().addListener(new InvalidationListener()
        {
            @Override
            public void invalidated(Observable observable)
            {
                updateBuySellDirection();
            }
        });

        trailingPriceRadio.selectedProperty().addListener(new InvalidationListener()
        {
            @Override
            public void invalidated(Observable observable)
            {
                updateBuySellDirection();
            }
        });

        // Syncs the side once; while the trailing radio is not selected this does nothing.
        updateBuySellDirection();

        // The reference price sources offered are every enum value except UNKNOWN, OPEN and CLOSE,
        // with LAST as the default.
        referencePriceType1.getItems().addAll(ClientConditionalOrder.ConditionalOrderReferencePriceType.values());
        referencePriceType1.getItems().remove(ClientConditionalOrder.ConditionalOrderReferencePriceType.UNKNOWN);
        referencePriceType1.getItems().remove(ClientConditionalOrder.ConditionalOrderReferencePriceType.OPEN);
        referencePriceType1.getItems().remove(ClientConditionalOrder.ConditionalOrderReferencePriceType.CLOSE);

        referencePriceType1.setValue(ClientConditionalOrder.ConditionalOrderReferencePriceType.LAST);
        referencePriceType1.setConverter(new EnumStringConverter<ClientConditionalOrder.ConditionalOrderReferencePriceType>());

        // The same filtered list for trailing mode, kept in a separate item list so each combo box
        // holds its own choice.
        referencePriceType2.getItems().addAll(ClientConditionalOrder.ConditionalOrderReferencePriceType.values());
        referencePriceType2.getItems().remove(ClientConditionalOrder.ConditionalOrderReferencePriceType.UNKNOWN);
        referencePriceType2.getItems().remove(ClientConditionalOrder.ConditionalOrderReferencePriceType.OPEN);
        referencePriceType2.getItems().remove(ClientConditionalOrder.ConditionalOrderReferencePriceType.CLOSE);

        referencePriceType2.setValue(ClientConditionalOrder.ConditionalOrderReferencePriceType.LAST);
        referencePriceType2.setConverter(new EnumStringConverter<ClientConditionalOrder.ConditionalOrderReferencePriceType>());

        // Every comparison except UNKNOWN is offered, defaulting to greater than or equal to.
        priceComparisonType1.getItems().addAll(ClientConditionalOrder.ConditionalOrderComparisonType.values());
        priceComparisonType1.getItems().remove(ClientConditionalOrder.ConditionalOrderComparisonType.UNKNOWN);
        priceComparisonType1.setValue(ClientConditionalOrder.ConditionalOrderComparisonType.GREATER_THAN_OR_EQUAL_TO);
        priceComparisonType1.setConverter(new EnumStringConverter<ClientConditionalOrder.ConditionalOrderComparisonType>());

        // Setting INCREASING below fires the invalidation listener added above, but
        // updateBuySellDirection acts only in trailing mode.
        trailingDirectionType.getItems().addAll(ClientConditionalOrder.ConditionalOrderTrailingDirectionType.values());
        trailingDirectionType.getItems().remove(ClientConditionalOrder.ConditionalOrderTrailingDirectionType.UNKNOWN);
        trailingDirectionType.setValue(ClientConditionalOrder.ConditionalOrderTrailingDirectionType.INCREASING);
        // Text shown for each direction; any other value, or null, shows an empty string.
        // fromString returns null, so typed text never maps to a direction.
        trailingDirectionType.setConverter(new StringConverter<ClientConditionalOrder.ConditionalOrderTrailingDirectionType>()
        {
            @Override
            public String toString(ClientConditionalOrder.ConditionalOrderTrailingDirectionType conditionalOrderTrailingDirectionType)
            {
                if (conditionalOrderTrailingDirectionType != null)
                {
                    switch (conditionalOrderTrailingDirectionType)
                    {
                        case INCREASING:
                            return "Increases By";
                        case DECREASING:
                            return "Decreases By";
                        default:
                            break;
                    }
                }
                return "";
            }

            @Override
            public ClientConditionalOrder.ConditionalOrderTrailingDirectionType fromString(String s)
            {
                return null;
            }
        });

        // Offsets are offered in every unit except UNKNOWN and POINTS, defaulting to PRICE_STEPS.
        offsetType.getItems().addAll(ClientConditionalOrder.ConditionalOrderOffsetType.values());
        offsetType.getItems().remove(ClientConditionalOrder.ConditionalOrderOffsetType.UNKNOWN);
        offsetType.getItems().remove(ClientConditionalOrder.ConditionalOrderOffsetType.POINTS);
        offsetType.setValue(ClientConditionalOrder.ConditionalOrderOffsetType.PRICE_STEPS);
        offsetType.setConverter(new EnumStringConverter<ClientConditionalOrder.ConditionalOrderOffsetType>());

        // Volume comparisons use the same filtered set and default as the fixed price comparison.
        volumeComparisonType.getItems().addAll(ClientConditionalOrder.ConditionalOrderComparisonType.values());
        volumeComparisonType.getItems().remove(ClientConditionalOrder.ConditionalOrderComparisonType.UNKNOWN);
        volumeComparisonType.setValue(ClientConditionalOrder.ConditionalOrderComparisonType.GREATER_THAN_OR_EQUAL_TO);
        volumeComparisonType.setConverter(new EnumStringConverter<ClientConditionalOrder.ConditionalOrderComparisonType>());

        /* default trigger window is 10:00 to 16:00, expiring at midnight 90 days from today */
        Calendar startCal = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(new ConditionalOrderView$AjcClosure1(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096));
        // Only the date of the returned calendar survives; hour, minute, second and millisecond
        // are overwritten, so a calendar reading 14:37:12.500 becomes 10:00:00.000 of the same
        // day.
        startCal.set(Calendar.HOUR_OF_DAY, 10);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        triggerStartTime.calendarProperty().setValue(startCal);

        // Same pattern for the stop time, setting 16:00:00.000 on a separately obtained calendar.
        Calendar stopCal = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(new ConditionalOrderView$AjcClosure3(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096));
        stopCal.set(Calendar.HOUR_OF_DAY, 16);
        stopCal.set(Calendar.MINUTE, 0);
        stopCal.set(Calendar.SECOND, 0);
        stopCal.set(Calendar.MILLISECOND, 0);
        triggerStopTime.calendarProperty().setValue(stopCal);

        // Truncated to midnight first and then moved on: a calendar reading 09:15 on day D becomes
        // 00:00 on day D plus 90, and Calendar.add carries the change across month and year ends.
        Calendar expiryCal = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(new ConditionalOrderView$AjcClosure5(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096));
        expiryCal.set(Calendar.HOUR_OF_DAY, 0);
        expiryCal.set(Calendar.MINUTE, 0);
        expiryCal.set(Calendar.SECOND, 0);
        expiryCal.set(Calendar.MILLISECOND, 0);
        expiryCal.add(Calendar.DAY_OF_YEAR, 90);
        triggerExpiryTimestamp.calendarProperty().setValue(expiryCal);

        // Inside the listener the presenter reconfigures the account details first, then defaults
        // are refreshed, then the fee fields are shown or hidden for the account source.
        accountChangeListener = new ChangeListener<AccountProxy>()
        {
            @Override
            public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue)
            {
                getPresenter().configureAccountDetails(newValue);
                updateDefaultValues();
                updateAccountValues(newValue);
            }
        };
        accountSuggestBox.selectedObjectProperty().addListener(accountChangeListener);
        // Applies the fee layout for whatever account is selected at start; with none selected the
        // non-PIMS layout is used.
        updateAccountValues(accountSuggestBox.getSelectedObject());

        // The presenter configures the instrument details first and is then told of the new id,
        // with null passed when the selection is cleared.
        instrumentChangeListener = new ChangeListener<InstrumentSearchResultProxy>()
        {
            @Override
            public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observableValue,
                                InstrumentSearchResultProxy oldValue, InstrumentSearchResultProxy newValue)
            {
                getPresenter().configureInstrumentDetails(newValue);
                InstrumentId instrumentId = newValue != null ? InstrumentId.forId(newValue.getInstrumentId()) : null;
                getPresenter().onInstrumentChanged(instrumentId, false);
                updateDefaultValues();
            }
        };
        instrumentSuggestBox.selectedObjectProperty().addListener(instrumentChangeListener);

        // Exchange market and currency changes only refresh defaults; no other state in this view
        // reacts to them.
        exchangeMarketChangeListener = new ChangeListener<ExchangeMarket>()
        {
            @Override
            public void changed(ObservableValue<? extends ExchangeMarket> observableValue, ExchangeMarket oldValue,
                                ExchangeMarket newValue)
            {
                updateDefaultValues();
            }
        };
        exchangeMarket.valueProperty().addListener(exchangeMarketChangeListener);

        currencyCodeChangeListener = new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue)
            {
                updateDefaultValues();
            }
        };
        currencyCode.valueProperty().addListener(currencyCodeChangeListener);

        // The expiry shows a four-digit year, unlike the placed time.
        expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        // Placed time starts at the date obtained through TimeProviderAspect; clear resets it the
        // same way.
        placedDateTime.setDateValue((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(new ConditionalOrderView$AjcClosure7(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096)));
        // Whenever the helper invokes the callback, updateOrderTypeState re-applies the price,
        // displayed units, undisclosed, minimum execution, single fill and preference only rules.
        orderDestinationHelper =
                orderPadHelperFactory.newOrderTypeHelper(exchangeMarket, currencyCode, orderDestination, orderType,
                        validity, expiryDate, price, new OrderDestinationHelper.UpdateOrderTypeStateCallback()
                {
                    @Override
                    public void updateOrderTypeState()
                    {
                        ConditionalOrderView.this.updateOrderTypeState();
                    }
                });

        // The parameters button is enabled only for destinations that support algos; this checks
        // the starting destination, and the listener below checks each later one.
        destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(orderDestination.getSelectionModel().getSelectedItem()));

        // Refreshes defaults, updates the parameters button and informs the presenter, in that
        // order.
        orderDestinationChangeListener = new ChangeListener<OrderDestinationTypeProxy>()
        {
            @Override
            public void changed(ObservableValue<? extends OrderDestinationTypeProxy> observableValue,
                                OrderDestinationTypeProxy oldValue, OrderDestinationTypeProxy newValue)
            {
                updateDefaultValues();
                destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(newValue));
                getPresenter().onDestinationChanged(newValue);
            }
        };
        orderDestination.valueProperty().addListener(orderDestinationChangeListener);

        // resetFields runs after the destination listener is attached, so a destination value it
        // sets also reaches that listener.
        orderDestinationHelper.resetFields();
        // Setting STANDARD fires orderOperationChangeListener, which marks the style dirty; the
        // two clear calls that follow reset both dirty flags so the form starts clean.
        orderOperation.setValue(Order.OrderStyleType.STANDARD);
        clearOrderStyleDirty();
        clearValidityDirty();
        // Replaces the first-item default chosen in configureOrderMethod with PHONE.
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);
    }

    /**
     * Keeps the subscription tied to the trigger instrument chosen now. A cleared selection
     * unsubscribes and nulls the property; the same id as the held Instrument changes nothing; a
     * new id drops the old handle and subscribes for the new one. The property keeps the previous
     * Instrument until the new subscription delivers.
     */
    private void updateSelectedTriggerInstrument()
    {
        final InstrumentSearchResultProxy selectedObject = triggerInstrumentSuggestBox.getSelectedObject();
        Integer instrumentId = selectedObject != null ? selectedObject.getInstrumentId() : null;

        if (instrumentId == null)
        {
            if (triggerInstrumentSubscriptionHandle != null)
            {
                triggerInstrumentSubscriptionHandle.unsubscribe();
                triggerInstrumentSubscriptionHandle = null;
            }

            selectedTriggerInstrumentProperty.setValue(null);
        }
        else
        {
            Instrument current = selectedTriggerInstrumentProperty.getValue();
            // instrumentId is unboxed for this comparison; when the property already holds the
            // Instrument for this id, the existing subscription is kept and nothing is requested
            // again.
            if (current == null || current.getInstrumentId().getId() != instrumentId)
            {
                if (triggerInstrumentSubscriptionHandle != null)
                {
                    triggerInstrumentSubscriptionHandle.unsubscribe();
                    triggerInstrumentSubscriptionHandle = null;
                }

                // The callback may run later; until then selectedTriggerInstrumentProperty still
                // holds the previous instrument, or null.
                triggerInstrumentSubscriptionHandle = instrumentSubscriptionManager.subscribe(InstrumentId.forId(instrumentId), new Subscriber<InstrumentId, Instrument>()
                {
                    @Override
                    public void subscribed(InstrumentId instrumentId, Instrument instrument)
                    {
                        /* make sure that this is still the selected instrument */
                        final InstrumentSearchResultProxy selectedObject = triggerInstrumentSuggestBox.getSelectedObject();
                        Integer currentInstrumentId = selectedObject != null ? selectedObject.getInstrumentId() : null;

                        // Drops a delivery that is no longer wanted: if id 5 is picked and then id
                        // 7 before the data for 5 arrives, the callback for 5 sees 7 selected and
                        // leaves the property alone.
                        if (currentInstrumentId != null && currentInstrumentId == instrumentId.getId())
                        {
                            selectedTriggerInstrumentProperty.setValue(instrument);
                        }
                    }
                });
            }

        }
    }

    /**
     * Fixed mode makes the reference price, its source and comparison and the buy/sell radios
     * editable, and disables the trailing fields with the offset value blanked. Trailing mode is
     * the reverse, with the reference price blanked and the side radios disabled because
     * updateBuySellDirection sets the side from the direction.
     */
    private void updatePriceTriggerType()
    {
        if (fixedPriceRadio.isSelected())
        {
            referencePrice.setDisable(false);
            referencePriceType1.setDisable(false);
            priceComparisonType1.setDisable(false);
            buyCheck.setDisable(false);
            sellCheck.setDisable(false);

            referencePriceType2.setDisable(true);
            trailingDirectionType.setDisable(true);
            offsetType.setDisable(true);
            offsetValue.textProperty().setValue(null);
            offsetValue.setDisable(true);

        }
        else
        {
            referencePrice.textProperty().setValue(null);
            referencePrice.setDisable(true);
            referencePriceType1.setDisable(true);
            priceComparisonType1.setDisable(true);
            buyCheck.setDisable(true);
            sellCheck.setDisable(true);

            referencePriceType2.setDisable(false);
            trailingDirectionType.setDisable(false);
            offsetType.setDisable(false);
            offsetValue.setDisable(false);
        }
    }

    /**
     * Acts only in trailing mode: INCREASING selects Buy and DECREASING selects Sell. Changing the
     * radios fires updateBuySellListener and any other listeners on their selected property.
     */
    private void updateBuySellDirection()
    {
        if (trailingPriceRadio.isSelected())
        {
            switch (trailingDirectionType.getValue())
            {
                case INCREASING:
                    buyCheck.setSelected(true);
                    sellCheck.setSelected(false);
                    break;
                case DECREASING:
                    buyCheck.setSelected(false);
                    sellCheck.setSelected(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turning the volume condition off blanks the reference volume, so no old value remains when
     * it is turned back on.
     */
    private void updateVolumeComparisonType()
    {
        if (referenceVolumeCheckBox.isSelected())
        {
            volumeComparisonType.setDisable(false);
            referenceVolume.setDisable(false);
        }
        else
        {
            referenceVolume.textProperty().setValue(null);
            referenceVolume.setDisable(true);
            volumeComparisonType.setDisable(true);
        }
    }

    /**
     * The AU market is labelled BEST in the trigger market box and every other market by its
     * display name. The instrument listener rebuilds the markets before the currencies, because
     * updateTriggerCurrencyCodes reads the market chosen by updateTriggerExchangeMarkets.
     */
    private void configureTriggerExchangeMarkets()
    {
        triggerExchangeMarket.setConverter(new ComboBoxStringConverter<ExchangeMarket>()
        {
            @Override
            public String toString(ExchangeMarket exchangeMarket)
            {
                if (exchangeMarket == ExchangeMarket.AU)
                {
                    return "BEST";
                }
                else
                {
                    return exchangeMarket.getDisplayName();
                }
            }
        });

        selectedTriggerInstrumentProperty.addListener(new ChangeListener<Instrument>()
        {
            @Override
            public void changed(ObservableValue<? extends Instrument> observableValue, Instrument oldValue, Instrument newValue)
            {
                updateTriggerExchangeMarkets();
                updateTriggerPriceSpinner();
                updateTriggerCurrencyCodes();
            }
        });

        // First pass while no trigger instrument is held, which leaves an empty market list, a
        // null market, a spinner with no instrument and a disabled currency box.
        updateTriggerExchangeMarkets();
        updateTriggerPriceSpinner();
        updateTriggerCurrencyCodes();
    }

    /**
     * Passes null when no trigger instrument is held.
     */
    private void updateTriggerPriceSpinner()
    {
        referencePrice.setInstrument(selectedTriggerInstrumentProperty.getValue());
    }

    /**
     * Rebuilds the markets from the trigger Instrument, sorted by
     * ExchangeMarket.PRIORITY_COMPARATOR. The old choice is kept if still offered, else the first
     * sorted market is chosen, else null. Example: old choice X and new markets sorting to [A, B]
     * gives A; if X is among them, X stays.
     */
    private void updateTriggerExchangeMarkets()
    {
        ExchangeMarket previousSelection = triggerExchangeMarket.getValue();

        List<ExchangeMarket> permittedExchangeMarkets = new ArrayList<ExchangeMarket>();
        Instrument value = selectedTriggerInstrumentProperty.getValue();
        if (value != null)
        {
            permittedExchangeMarkets.addAll(value.getExchangeMarkets());
        }
        Collections.sort(permittedExchangeMarkets, ExchangeMarket.PRIORITY_COMPARATOR);

        this.triggerExchangeMarket.getItems().setAll(permittedExchangeMarkets);

        if (previousSelection != null && permittedExchangeMarkets.contains(previousSelection))
        {
            triggerExchangeMarket.setValue(previousSelection);
        }
        else if (!permittedExchangeMarkets.isEmpty())
        {
            triggerExchangeMarket.setValue(permittedExchangeMarkets.get(0));
        }
        else
        {
            triggerExchangeMarket.setValue(null);
        }
    }

    /**
     * With no instrument or no market the list is emptied, the value nulled and the box disabled.
     */
    private void updateTriggerCurrencyCodes()
    {
        ExchangeMarket exchangeMarket = triggerExchangeMarket.getValue();
        Instrument selectedInstrument = selectedTriggerInstrumentProperty.getValue();

        if (selectedInstrument == null || exchangeMarket == null)
        {
            triggerCurrencyCode.getItems().setAll(Collections.<String>emptyList());
            triggerCurrencyCode.setValue(null);
            triggerCurrencyCode.setDisable(true);
        }
        else
        {
            // "First available" means first in the iteration order of the returned Set, so the
            // default depends on how that set orders its codes. With one code or none the box
            // is disabled; with two or more it is enabled.
            final Set<String> currencyCodes = selectedInstrument.getCurrencyCodes(exchangeMarket);
            int size = currencyCodes.size();
            /* if nothing is specified then default to nothing */
            /* otherwise default to the first available */
            String defaultCurrencyCode;
            if (size == 0)
            {
                // no code
                defaultCurrencyCode = null;
            }
            else if (size == 1)
            {
                // single code
                defaultCurrencyCode = currencyCodes.iterator().next();
            }
            else
            {
                // always select the first available
                defaultCurrencyCode = currencyCodes.iterator().next();
            }

            // Items are set before the value, so the chosen default is already in the list when it
            // is selected.
            triggerCurrencyCode.getItems().setAll(currencyCodes);
            triggerCurrencyCode.setValue(defaultCurrencyCode);
            triggerCurrencyCode.setDisable(size <= 1);
        }
    }

    /**
     * PIMS_SHARES and PIMS_DCA accounts hide admin fee, GST and minimum brokerage with their
     * labels, and the value fields then span two grid columns to fill the gap. Any other source,
     * or no account, shows them again, and a null span removes the constraint so those fields take
     * one column.
     */
    private void updateAccountValues(AccountProxy selectedObject)
    {
        AccountIdProxy accountId = selectedObject != null ? selectedObject.getAccountId() : null;

        AccountSourceProxy accountSource = accountId != null ? accountId.getAccountSource() : null;
        boolean isPims = accountSource == AccountSourceProxy.PIMS_SHARES || accountSource == AccountSourceProxy.PIMS_DCA;

        if (isPims)
        {
            adminFee.setVisible(false);
            adminFeeLabel.setVisible(false);

            gst.setVisible(false);
            gstLabel.setVisible(false);

            minBrokerage.setVisible(false);
            minBrokerageLabel.setVisible(false);

            GridPane.setColumnSpan(tradeValue, 2);
            GridPane.setColumnSpan(commission, 2);
            GridPane.setColumnSpan(adminFeeValue, 2);
            GridPane.setColumnSpan(estimatedValue, 2);
        }
        else
        {
            adminFee.setVisible(true);
            adminFeeLabel.setVisible(true);

            gst.setVisible(true);
            gstLabel.setVisible(true);

            minBrokerage.setVisible(true);
            minBrokerageLabel.setVisible(true);

            GridPane.setColumnSpan(tradeValue, null);
            GridPane.setColumnSpan(commission, null);
            GridPane.setColumnSpan(adminFeeValue, null);
            GridPane.setColumnSpan(estimatedValue, null);
        }
    }

    /**
     * Configures the brokerage fields and their listeners.
     */
    void configureBrokerage()
    {
        // Every BrokerageType is offered, and SCALE is set as the default right after.
        brokerageType.setConverter(new EnumStringConverter<BrokerageType>());
        brokerageType.getItems().setAll(EnumSet.allOf(BrokerageType.class));

        // set the default value
        brokerageType.setValue(BrokerageType.SCALE);

        // Scale and admin fee entries are shown by their description text.
        brokerageValueList.setConverter(new ComboBoxStringConverter<OrderPadBrokerageScaleProxy>()
        {
            @Override
            public String toString(OrderPadBrokerageScaleProxy orderPadBrokerageScaleProxy)
            {
                return orderPadBrokerageScaleProxy.descriptionProperty().get();
            }
        });

        adminFee.setConverter(new ComboBoxStringConverter<OrderPadAdminFeeScaleProxy>()
        {
            @Override
            public String toString(OrderPadAdminFeeScaleProxy orderPadAdminFeeScaleProxy)
            {
                return orderPadAdminFeeScaleProxy.descriptionProperty().get();
            }
        });

        // Kept in a field so cleanup can detach it.
        brokerageTypeChangeListener = new ChangeListener<BrokerageType>()
        {
            @Override
            public void changed(ObservableValue<? extends BrokerageType> observableValue, BrokerageType oldValue,
                                BrokerageType newValue)
            {
                updateBrokerageType();
            }
        };
        brokerageType.getSelectionModel().selectedItemProperty().addListener(brokerageTypeChangeListener);

        // Applies the SCALE visibility now, because the default was set before the listener
        // existed.
        updateBrokerageType();

        // Each of these inputs blanks the estimate fields through calculationInvalidatedListener
        // when it changes.
        brokerageType.getSelectionModel().selectedItemProperty().addListener(calculationInvalidatedListener);
        brokerageValue.textProperty().addListener(calculationInvalidatedListener);
        brokerageValueList.getSelectionModel().selectedItemProperty().addListener(calculationInvalidatedListener);
        adminFee.getSelectionModel().selectedItemProperty().addListener(calculationInvalidatedListener);
        minBrokerage.textProperty().addListener(calculationInvalidatedListener);
        sellCheck.selectedProperty().addListener(calculationInvalidatedListener);
        buyCheck.selectedProperty().addListener(calculationInvalidatedListener);
        units.textProperty().addListener(calculationInvalidatedListener);
        price.textProperty().addListener(calculationInvalidatedListener);
        instrumentSuggestBox.selectedObjectProperty().addListener(calculationInvalidatedListener);
        accountSuggestBox.selectedObjectProperty().addListener(calculationInvalidatedListener);

        // Only brokerage setting controls mark the brokerage fields dirty; side, units, price,
        // instrument and account changes do not.
        brokerageType.getSelectionModel().selectedItemProperty().addListener(brokerageFieldsDirtyListener);
        adminFee.getSelectionModel().selectedItemProperty().addListener(brokerageFieldsDirtyListener);
        brokerageType.getSelectionModel().selectedItemProperty().addListener(brokerageFieldsDirtyListener);
        brokerageValue.textProperty().addListener(brokerageFieldsDirtyListener);
        brokerageValueList.getSelectionModel().selectedItemProperty().addListener(brokerageFieldsDirtyListener);
    }

    /**
     * Sets the placeholder destination and order values.
     *
     * @param instrument        the selected instrument
     * @param exchangeMarket    the selected exchange market on the instrument
     * @param currencyCode      the selected currency on the exchange market
     * @param orderDestination  the order destination value
     * @param orderType         the order type value
     * @param validityType      the validity value
     */
    public void setDestinationAndOrderType(Instrument instrument, ExchangeMarket exchangeMarket,
                                           String currencyCode, OrderDestinationTypeProxy orderDestination,
                                           Order.ClientOrderType orderType, Order.TimeValidityType validityType)
    {
        // Passes the values unchanged to the helper's setPlaceHolderOrderValues, which takes
        // orderDestination before exchangeMarket, unlike this method's parameter order.
        orderDestinationHelper.setPlaceHolderOrderValues(instrument, orderDestination, exchangeMarket,
                currencyCode, orderType, validityType);
    }

    /**
     * Shows the destination parameters form.
     */
    public void onShowDestinationParameters(ActionEvent event)
    {
        // Handler for the parameters button; the presenter does the showing.
        getPresenter().showDestinationParameters();
    }

    /**
     * Updates and hides/shows the brokerage scale fields depending on the selected brokerage type.
     */
    private void updateBrokerageType()
    {
        // VALUE and PERCENTAGE show the free text field and SCALE shows the scale list. The text
        // is blanked in every case, including a null selection, so a value typed for one type
        // never carries into another.
        BrokerageType brokerageTypeValue = brokerageType.getSelectionModel().getSelectedItem();
        if (brokerageTypeValue != null)
        {
            switch (brokerageTypeValue)
            {
            case VALUE:
            case PERCENTAGE:
                brokerageValue.setVisible(true);
                brokerageValueList.setVisible(false);
                break;
            case SCALE:
                brokerageValue.setVisible(false);
                brokerageValueList.setVisible(true);
                break;
            default:
                break;
            }
        }
        brokerageValue.setText("");
    }

    /**
     * Configure the order operation field.
     * <p/>
     * Certain values may be removed from the list depending on application values.
     */
    private void configureOrderOperation()
    {
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list whose remove
        // would throw UnsupportedOperationException.
        List<Order.OrderStyleType> orderStyleTypes = new ArrayList<Order.OrderStyleType>(Arrays.asList(Order.OrderStyleType.values()));

        // Each style switched off in the application context is removed from the choices.
        if (appContext.isOrderStyleAdviserWorkingDisabled())
        {
            orderStyleTypes.remove(Order.OrderStyleType.ADVISER_WORKING);
        }

        if (appContext.isOrderStyleOperatorWorkingDisabled())
        {
            orderStyleTypes.remove(Order.OrderStyleType.OPERATOR_WORKING);
        }

        if (appContext.isOrderStyleBackOfficeDisabled())
        {
            orderStyleTypes.remove(Order.OrderStyleType.BACK_OFFICE);
        }

        orderOperation.getItems().setAll(orderStyleTypes);
        orderOperation.setConverter(new EnumStringConverter<Order.OrderStyleType>());
        orderOperationChangeListener = new ChangeListener<Order.OrderStyleType>()
        {
            @Override
            public void changed(ObservableValue<? extends Order.OrderStyleType> observableValue, Order.OrderStyleType oldValue,
                                Order.OrderStyleType newValue)
            {
                // Marks dirty on any selection change, including ones made in code, which is why
                // the constructor and clear reset the flag after setting STANDARD.
                orderStyleDirty = true;
            }
        };
        orderOperation.getSelectionModel().selectedItemProperty().addListener(orderOperationChangeListener);
    }

    /**
     * Configure the order method field.
     */
    private void configureOrderMethod()
    {
        // Every method type is offered; select(0) picks the first, which the constructor later
        // replaces with PHONE.
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter(new EnumStringConverter<OrderMethodTypeProxy>());

        // set the default value
        orderMethod.getSelectionModel().select(0);
    }

    /**
     * Configures the display units and undisclosed fields to ensure that when undisclosed is selected
     * the display units is set to blank and disabled.
     */
    private void configureUndisclosed()
    {
        undisclosedChangeListener = new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue)
            {
                // Ticking undisclosed blanks the displayed units and disables the field; unticking
                // re-enables it but restores no text.
                if (newValue)
                {
                    displayedUnits.setText("");
                }
                displayedUnits.setDisable(newValue);
            }
        };
        undisclosed.selectedProperty().addListener(undisclosedChangeListener);
    }

    /**
     * Keeps the buy/sell styles and dependent fields in step with the selected side.
     */
    private void configureBuySell()
    {
        // One listener on both radios, so selecting either, or a change made by
        // updateBuySellDirection, reapplies styles, defaults and the short sell field.
        updateBuySellListener = new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue)
            {
                updateBuySell();
            }
        };
        buyCheck.selectedProperty().addListener(updateBuySellListener);
        sellCheck.selectedProperty().addListener(updateBuySellListener);
        // Applied once so the styles match the starting selection.
        updateBuySell();
    }

    public void initFocus()
    {
        // Focus starts on the trigger instrument field rather than the order instrument field.
        triggerInstrumentId.requestFocus();
    }

    /**
     * Initialises the instrument searches.
     *
     * @param searches the list of searches that are available for instrument selection
     */
    public void setInstrumentSearches(List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> searches)
    {
        // Each of these setters replaces the search categories of one suggest box.
        instrumentSuggestBox.setSearches(searches);
    }

    public void setTriggerInstrumentSearches(List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> searches)
    {
        triggerInstrumentSuggestBox.setSearches(searches);
    }

    /**
     * Initialises the account searches.
     *
     * @param accountSearches the list of searches that are available for account selection
     */
    public void setAccountSearches(List<SuggestBoxSearchCategory<AccountProxy>> accountSearches)
    {
        accountSuggestBox.setSearches(accountSearches);
    }

    @Override
    public void setTakenBySearches(List<SuggestBoxSearchCategory<UserProxy>> takenBySearches)
    {
        takenBySuggestBox.setSearches(takenBySearches);
    }

    @Override
    public void setPlacerSearches(List<SuggestBoxSearchCategory<String>> placerSearches)
    {
        placerSuggestBox.setSearches(placerSearches);
    }

    /**
     * Retrieve the observable selected account
     *
     * @return the observable selected account, an empty value means that no account is selected
     */
    public ObservableValue<AccountProxy> selectedAccountProperty()
    {
        // Hands out the suggest box property itself, so callers can attach listeners to it instead
        // of polling getAccount.
        return accountSuggestBox.selectedObjectProperty();
    }

    /**
     * On calculate brokerage click event handler.
     *
     * @see ConditionalOrderPresenter#calculateBrokerage()
     */
    public void onCalculate(ActionEvent event)
    {
        // calculateButton is disabled by updateOrderTypeState when the order type cannot take a
        // limit price, so the button cannot start a calculation for those types.
        getPresenter().calculateBrokerage();
    }

    @Override
    public TextField getAccountDetails()
    {
        return accountDetails;
    }

    @Override
    public TextField getAccountNumber()
    {
        return accountNumber;
    }

    public SuggestBox<AccountProxy> getAccountSuggestBox()
    {
        return accountSuggestBox;
    }

    @Override
    public TextField getAccountName()
    {
        return accountName;
    }

    public RadioButton getBuyCheck()
    {
        return buyCheck;
    }

    @Override
    public DateTextField getExpiryDate()
    {
        return expiryDate;
    }

    @Override
    public ComboBox<Order.OrderStyleType> getOrderOperation()
    {
        return orderOperation;
    }

    @Override
    public TextField getPrice()
    {
        // Returns the spinner's inner number field, not the spinner; getPriceSpinner returns the
        // spinner.
        return price.getNumberField();
    }

    public TextField getReferencePrice()
    {
        // Same as getPrice, for the trigger reference price spinner.
        return referencePrice.getNumberField();
    }

    @Override
    public boolean areBrokerageFieldsDirty()
    {
        // True once any brokerage setting changed since the last clearBrokerageDirty.
        return brokerageFieldsDirtyListener.isDirty();
    }

    @Override
    public void clearBrokerageDirty()
    {
        brokerageFieldsDirtyListener.clearDirty();
    }

    @Override
    public TextField getInstrumentId()
    {
        return instrumentId;
    }

    public TextField getTriggerInstrumentId()
    {
        return triggerInstrumentId;
    }

    public RadioButton getSellCheck()
    {
        return sellCheck;
    }

    @Override
    public TextField getUnits()
    {
        return units;
    }

    public TextField getShortSellQuantity()
    {
        return shortSellQuantity;
    }

    @Override
    public ComboBox<Order.TimeValidityType> getValidity()
    {
        return validity;
    }

    @Override
    public void clearValidityDirty()
    {
        // The validity dirty state is kept in the helper, not in this view.
        orderDestinationHelper.clearValidityDirty();
    }

    @Override
    public void clearOrderStyleDirty()
    {
        // Resets only the flag; the selected style is left as it is.
        orderStyleDirty = false;
    }

    public ComboBox<Order.ClientOrderType> getOrderType()
    {
        return orderType;
    }

    public CheckBox getBulkOrder()
    {
        return bulkOrder;
    }

    @Override
    public TextField getMinBrokerage()
    {
        return minBrokerage;
    }

    @Override
    public ComboBox<OrderPadAdminFeeScaleProxy> getAdminFee()
    {
        return adminFee;
    }

    @Override
    public TextField getMiscFee()
    {
        return miscFeeValue;
    }

    @Override
    public ComboBox<BrokerageType> getBrokerageType()
    {
        return brokerageType;
    }

    @Override
    public TextField getBrokerageValue()
    {
        return brokerageValue;
    }

    @Override
    public ComboBox<OrderPadBrokerageScaleProxy> getBrokerageValueList()
    {
        return brokerageValueList;
    }

    public InstrumentSearchResultProxy getInstrument()
    {
        // Returns the suggest box selection; the text typed into instrumentId is not consulted
        // here.
        return instrumentSuggestBox.getSelectedObject();
    }

    public InstrumentSearchResultProxy getTriggerInstrument()
    {
        // Returns the search result chosen in the trigger box; the market data Instrument lives
        // only in the private selectedTriggerInstrumentProperty field.
        return triggerInstrumentSuggestBox.getSelectedObject();
    }

    public AccountProxy getAccount()
    {
        return accountSuggestBox.getSelectedObject();
    }

    @Override
    public UserProxy getTakenBy()
    {
        return takenBySuggestBox.getSelectedObject();
    }

    @Override
    public void setTakenBy(UserProxy takenBy)
    {
        // Wraps the user in a suggestion with a score of 0F; null is passed straight through.
        this.takenBySuggestBox.setSelectedSuggestion(takenBy != null ? new TakenBySuggestBoxSearch.TakenBySuggestion(takenBy, 0F) : null);
    }

    public void setAccount(AccountProxy account)
    {
        // Same pattern for accounts, using a back office account suggestion.
        this.accountSuggestBox.setSelectedSuggestion(
                account != null ? new BackOfficeAccountSuggestion(account, 0F) : null);
    }

    public void setInstrument(Instrument instrument)
    {
        // Builds a search result from the Instrument, so the box holds the same kind of object its
        // searches produce.
        this.instrumentSuggestBox.setSelectedSuggestion(
                instrument != null ? new InstrumentSearch.InstrumentSearchResultSuggestion(InstrumentSearch.searchResultFromInstrument(instrument), true) : null);
    }


    public void setTriggerInstrument(Instrument instrument)
    {
        this.triggerInstrumentSuggestBox.setSelectedSuggestion(
                instrument != null ? new InstrumentSearch.InstrumentSearchResultSuggestion(InstrumentSearch.searchResultFromInstrument(instrument), true) : null);
    }

    public SideTypeProxy getSide()
    {
        // Buy wins if both radios report selected; null when neither is, which is the state clear
        // leaves behind.
        return buyCheck.isSelected() ? SideTypeProxy.BUY : sellCheck.isSelected() ? SideTypeProxy.SELL : null;
    }

    public TextField getAdminFeeValue()
    {
        return adminFeeValue;
    }

    public TextField getCommission()
    {
        return commission;
    }

    public TextField getGst()
    {
        return gst;
    }

    public TextField getEstimatedValue()
    {
        return estimatedValue;
    }

    public TextField getTradeValue()
    {
        return tradeValue;
    }

    public TextField getBoInstruction()
    {
        return boInstruction;
    }

    public TextField getCnoteComment()
    {
        return cnoteComment;
    }

    public TextField getOpInstruction()
    {
        return opInstruction;
    }

    public TextField getCrossReference()
    {
        return crossReference;
    }

    @Override
    public TextField getPlacer()
    {
        return placer;
    }

    public TextField getSrn()
    {
        return srn;
    }

    public ComboBox<OrderMethodTypeProxy> getOrderMethod()
    {
        return orderMethod;
    }

    @Override
    public DateTextField getPlacedDateTime()
    {
        return placedDateTime;
    }

    public AdviceWidget getAdviceWidget()
    {
        return adviceWidget;
    }

    public SettlementWidget getSettlementWidget()
    {
        return settlementWidget;
    }

    public RegulatoryWidget getRegulatoryWidget()
    {
        return regulatoryWidget;
    }

    public MarketInfoWidget getMarketInfoWidget()
    {
        return marketInfoWidget;
    }

    public MarketInfoWidget getTriggerMarketInfoWidget()
    {
        return triggerMarketInfoWidget;
    }

    public ObservableValue<InstrumentSearchResultProxy> selectedInstrumentProperty()
    {
        return instrumentSuggestBox.selectedObjectProperty();
    }

    /**
     * Returns the suggest box's search result property, not the Instrument held in the private
     * field of the same name.
     */
    public ObservableValue<InstrumentSearchResultProxy> selectedTriggerInstrumentProperty()
    {
        return triggerInstrumentSuggestBox.selectedObjectProperty();
    }

    /**
     * Live text of the units field, so callers can react as it is typed.
     */
    public ObservableValue<String> unitsProperty()
    {
        return units.textProperty();
    }

    public TextField getDisplayedUnits()
    {
        return displayedUnits;
    }

    public CheckBox getUndisclosed()
    {
        return undisclosed;
    }

    public TextField getMinimumExecutionQuantity()
    {
        return minimumExecutionQuantity;
    }

    public CheckBox getSingleFillMinimumQuantity()
    {
        return singleFillMinimumQuantity;
    }

    public CheckBox getPreferenceOnly()
    {
        return preferenceOnly;
    }

    @Override
    public ComboBox<OrderDestinationTypeProxy> getOrderDestination()
    {
        return orderDestination;
    }

    public ComboBox<ExchangeMarket> getExchangeMarket()
    {
        return exchangeMarket;
    }

    public ComboBox<ExchangeMarket> getTriggerExchangeMarket()
    {
        return triggerExchangeMarket;
    }

    public ComboBox<String> getCurrencyCode()
    {
        return currencyCode;
    }

    public ComboBox<String> getTriggerCurrencyCode()
    {
        return triggerCurrencyCode;
    }

    @Override
    public ComboBox<String> getSettlementCurrencyCode()
    {
        return settlementCurrencyCode;
    }

    public TextField getReferenceVolume()
    {
        return referenceVolume;
    }

    public CheckBox getReferenceVolumeCheckBox()
    {
        return referenceVolumeCheckBox;
    }

    public ComboBox<ClientConditionalOrder.ConditionalOrderComparisonType> getVolumeComparisonType()
    {
        return volumeComparisonType;
    }

    public RadioButton getFixedPriceRadio()
    {
        return fixedPriceRadio;
    }

    public RadioButton getTrailingPriceRadio()
    {
        return trailingPriceRadio;
    }

    public ComboBox<ClientConditionalOrder.ConditionalOrderComparisonType> getPriceComparisonType1()
    {
        return priceComparisonType1;
    }

    public ComboBox<ClientConditionalOrder.ConditionalOrderReferencePriceType> getReferencePriceType1()
    {
        return referencePriceType1;
    }

    public ComboBox<ClientConditionalOrder.ConditionalOrderTrailingDirectionType> getTrailingDirectionType()
    {
        return trailingDirectionType;
    }

    public ComboBox<ClientConditionalOrder.ConditionalOrderReferencePriceType> getReferencePriceType2()
    {
        return referencePriceType2;
    }

    public ComboBox<ClientConditionalOrder.ConditionalOrderOffsetType> getOffsetType()
    {
        return offsetType;
    }

    public TextField getOffsetValue()
    {
        return offsetValue;
    }

    /**
     * These getters hand out the trigger window controls; their values are in calendarProperty,
     * which clear sets to null.
     */
    public CalendarTimeTextField getTriggerStartTime()
    {
        return triggerStartTime;
    }

    public CalendarTimeTextField getTriggerStopTime()
    {
        return triggerStopTime;
    }

    public DateTextField getTriggerExpiryTimestamp()
    {
        return triggerExpiryTimestamp;
    }

    /**
     * Depending on the order type value, the price field may be disabled and the value reset
     */
    public void updateOrderTypeState()
    {
        // A null order type counts as non-limit. A type whose canHaveLimitPrice is false disables
        // and blanks the price and disables calculate; a limit type with price "0" has it cleared,
        // while "0.00" is kept because the check is an exact string match. Each optional field is
        // then tested against orderPadFieldRules, and an unsupported one is blanked or unticked
        // and disabled.
        Order.ClientOrderType selectedValue = orderType.getValue();
        /* disable the price field unless a limit order type is selected */
        boolean notLimit = selectedValue == null || !selectedValue.canHaveLimitPrice();
        price.setDisable(notLimit);
        calculateButton.setDisable(notLimit);
        if (notLimit)
        {
            price.setText("");
        }
        else if ("0".equals(price.getText()))
        {
            /* clear a zero price */
            price.setText("");
        }

        /* check for the compatibility of display quantity */
        final OrderDestinationTypeProxy orderDestination = this.orderDestination.getValue();
        final ExchangeMarket exchangeMarket = this.exchangeMarket.getValue();
        boolean supportsDisplayedQty =
                orderPadFieldRules.supportsDisplayedQuantity(orderDestination, exchangeMarket,
                        selectedValue, validity.getValue());
        // The undisclosed listener also sets this field's disabled state, so the last of the two
        // to run decides it.
        if (!supportsDisplayedQty)
        {
            displayedUnits.setText("");
        }

        displayedUnits.setDisable(!supportsDisplayedQty);

        boolean supportsUndisclosed =
                orderPadFieldRules.supportsUndisclosed(orderDestination, exchangeMarket,
                        selectedValue, validity.getValue());
        if (!supportsUndisclosed)
        {
            undisclosed.setSelected(false);
        }
        undisclosed.setDisable(!supportsUndisclosed);

        boolean supportsMeq =
                orderPadFieldRules.supportsMinimumExecutionQuantity(orderDestination, exchangeMarket,
                        selectedValue, validity.getValue());
        if (!supportsMeq)
        {
            minimumExecutionQuantity.setText("");
        }
        minimumExecutionQuantity.setDisable(!supportsMeq);

        boolean supportsSingleFill =
                orderPadFieldRules.supportsSingleFillMinimumQuantity(orderDestination, exchangeMarket,
                        selectedValue, validity.getValue());
        if (!supportsSingleFill)
        {
            singleFillMinimumQuantity.setSelected(false);
        }
        singleFillMinimumQuantity.setDisable(!supportsSingleFill);

        // Preference only is tested without the validity value, unlike the other four rules.
        boolean supportsPreferenceOnly =
                orderPadFieldRules.supportsPreferenceOnly(orderDestination, exchangeMarket,
                        selectedValue);
        if (!supportsPreferenceOnly)
        {
            preferenceOnly.setSelected(false);
        }
        preferenceOnly.setDisable(!supportsPreferenceOnly);
    }

    /**
     * Styles first, then defaults, then the short sell field. For a sell the field is enabled only
     * if the presenter allows short sells and is set to "0"; otherwise it is disabled and blanked.
     */
    private void updateBuySell()
    {
        SideHelper.applySideStyles(orderPane, buyCheck, sellCheck);

        updateDefaultValues();

        boolean isSell = sellCheck.isSelected();
        if (isSell)
        {
            // Unlike updateDefaultValues, this calls getPresenter() with no null check, so a sell
            // selection needs a presenter to be attached.
            shortSellQuantity.setDisable(!getPresenter().canExecuteShortSells());
            shortSellQuantity.setText("0");
        }
        else
        {
            shortSellQuantity.setDisable(true);
            shortSellQuantity.setText("");
        }
    }

    /**
     * Single gate for every defaults refresh in this view: skipped while disableDefaults is set or
     * no presenter is attached.
     */
    private void updateDefaultValues()
    {
        if (!disableDefaults && getPresenter() != null)
        {
            getPresenter().updateDefaultValues();
        }
    }

    /**
     * Blanks the five computed outputs; inputs such as units, price and brokerage settings are
     * left as they are.
     */
    public void clearBrokerageEstimateFields()
    {
        tradeValue.setText("");
        estimatedValue.setText("");
        gst.setText("");
        commission.setText("");
        adminFeeValue.setText("");
    }

    /**
     * Defaults are suspended first so the resets below do not each refresh them, and re-enabled at
     * the end, which triggers one refresh. The trigger times and expiry end up null here rather
     * than the constructor's 10:00, 16:00 and 90-day defaults.
     */
    public void clear()
    {
        setDefaultsEnabled(false);
        accountDetails.setText("");
        accountName.setText("");
        accountNumber.setText("");
        adminFee.setValue(null);
        boInstruction.setText("");
        brokerageType.setValue(BrokerageType.SCALE);
        brokerageValue.setText("");
        brokerageValueList.setValue(null);
        buyCheck.setSelected(false);
        cnoteComment.setText("");
        commission.setText("");
        adminFeeValue.setText("");
        expiryDate.setDateValue(null);
        gst.setText("");
        minBrokerage.setText("");
        opInstruction.setText("");
        crossReference.setText("");
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);
        // Setting STANDARD marks the style dirty; clearOrderStyleDirty further down resets it.
        orderOperation.setValue(Order.OrderStyleType.STANDARD);
        placer.setText("");
        // Resets the helper's controls before clearValidityDirty runs, so a validity change made
        // here is not left flagged.
        orderDestinationHelper.resetFields();
        price.setText("");
        instrumentId.setText("");
        sellCheck.setSelected(false);
        srn.setText("");
        placedDateTime.setDateValue((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(new ConditionalOrderView$AjcClosure9(new Object[] { this, Factory.makeJP(null, this, null) }).linkClosureAndJoinPoint(4096)));
        estimatedValue.setText("");
        tradeValue.setText("");
        units.setText("");
        undisclosed.setSelected(false);
        displayedUnits.setText("");
        minimumExecutionQuantity.setText("");
        singleFillMinimumQuantity.setSelected(false);
        preferenceOnly.setSelected(false);
        clearValidityDirty();
        clearOrderStyleDirty();
        adviceWidget.clear();
        settlementWidget.clear();
        accountSuggestBox.clear();
        instrumentSuggestBox.clear();
        bulkOrder.setSelected(false);
        brokerageFieldsDirtyListener.clearDirty();
        triggerInstrumentSuggestBox.clear();
        triggerInstrumentId.clear();
        // Market and currency values are nulled directly; their item lists stay as they are until
        // the trigger instrument property next changes.
        triggerExchangeMarket.setValue(null);
        triggerCurrencyCode.setValue(null);
        referencePrice.setText("");
        referenceVolume.clear();
        // If the mode changes, its listener runs updatePriceTriggerType, which blanks the offset
        // value and re-enables the fixed price controls.
        fixedPriceRadio.setSelected(true);
        priceComparisonType1.setValue(ClientConditionalOrder.ConditionalOrderComparisonType.GREATER_THAN_OR_EQUAL_TO);
        referencePriceType1.setValue(ClientConditionalOrder.ConditionalOrderReferencePriceType.LAST);
        trailingDirectionType.setValue(ClientConditionalOrder.ConditionalOrderTrailingDirectionType.INCREASING);
        referencePriceType2.setValue(ClientConditionalOrder.ConditionalOrderReferencePriceType.LAST);
        offsetType.setValue(ClientConditionalOrder.ConditionalOrderOffsetType.PRICE_STEPS);
        offsetValue.clear();
        // If the box was ticked, its listener runs updateVolumeComparisonType, blanking and
        // disabling the volume controls.
        referenceVolumeCheckBox.setSelected(false);
        volumeComparisonType.setValue(ClientConditionalOrder.ConditionalOrderComparisonType.GREATER_THAN_OR_EQUAL_TO);
        triggerStartTime.calendarProperty().setValue(null);
        triggerStopTime.calendarProperty().setValue(null);
        triggerExpiryTimestamp.calendarProperty().setValue(null);

        // Re-enabling calls updateDefaultValues once, now that every field has been reset.
        setDefaultsEnabled(true);
    }


    /**
     * Detaches the listeners held in fields, drops converters and handlers, destroys all five
     * suggest boxes, nulls their fields and closes the trigger subscription. Call it last:
     * afterwards getInstrument, getAccount, clear and any other method that touches a suggest box
     * fails with a NullPointerException.
     */
    public void cleanup()
    {
        brokerageType.getSelectionModel().selectedItemProperty().removeListener(calculationInvalidatedListener);
        brokerageValue.textProperty().removeListener(calculationInvalidatedListener);
        brokerageValueList.getSelectionModel().selectedItemProperty().removeListener(calculationInvalidatedListener);
        adminFee.getSelectionModel().selectedItemProperty().removeListener(calculationInvalidatedListener);
        minBrokerage.textProperty().removeListener(calculationInvalidatedListener);
        sellCheck.selectedProperty().removeListener(calculationInvalidatedListener);
        buyCheck.selectedProperty().removeListener(calculationInvalidatedListener);
        buyCheck.selectedProperty().removeListener(updateBuySellListener);
        sellCheck.selectedProperty().removeListener(updateBuySellListener);
        undisclosed.selectedProperty().removeListener(undisclosedChangeListener);
        units.textProperty().removeListener(calculationInvalidatedListener);
        price.textProperty().removeListener(calculationInvalidatedListener);
        instrumentSuggestBox.selectedObjectProperty().removeListener(calculationInvalidatedListener);
        accountSuggestBox.selectedObjectProperty().removeListener(calculationInvalidatedListener);
        brokerageType.getSelectionModel().selectedItemProperty().removeListener(brokerageFieldsDirtyListener);
        adminFee.getSelectionModel().selectedItemProperty().removeListener(brokerageFieldsDirtyListener);
        brokerageType.getSelectionModel().selectedItemProperty().removeListener(brokerageFieldsDirtyListener);
        brokerageValue.textProperty().removeListener(brokerageFieldsDirtyListener);
        brokerageValueList.getSelectionModel().selectedItemProperty().removeListener(brokerageFieldsDirtyListener);
        orderDestination.valueProperty().removeListener(orderDestinationChangeListener);
        orderOperation.getSelectionModel().selectedItemProperty().removeListener(orderOperationChangeListener);
        brokerageType.getSelectionModel().selectedItemProperty().removeListener(brokerageTypeChangeListener);
        instrumentSuggestBox.selectedObjectProperty().removeListener(instrumentChangeListener);
        accountSuggestBox.selectedObjectProperty().removeListener(accountChangeListener);
        exchangeMarket.valueProperty().removeListener(exchangeMarketChangeListener);
        currencyCode.valueProperty().removeListener(currencyCodeChangeListener);
        adminFee.setConverter(null);
        brokerageValueList.setConverter(null);
        destinationParametersButton.setOnAction(null);
        calculateButton.setOnAction(null);
        instrumentId.setOnDragOver(null);
        instrumentId.setOnDragDropped(null);
        instrumentSuggestBox.destroy();
        accountSuggestBox.destroy();
        takenBySuggestBox.destroy();
        placerSuggestBox.destroy();
        instrumentSuggestBox = null;
        accountSuggestBox = null;
        takenBySuggestBox = null;
        placerSuggestBox = null;
        // The subscription is closed before the trigger box is destroyed.
        if (triggerInstrumentSubscriptionHandle != null)
        {
            triggerInstrumentSubscriptionHandle.unsubscribe();
            triggerInstrumentSubscriptionHandle = null;
        }
        triggerInstrumentSuggestBox.destroy();
        triggerInstrumentSuggestBox = null;
    }

    @Override
    public boolean isTimeValidityDirty()
    {
        return orderDestinationHelper.isTimeValidityDirty();
    }

    @Override
    public boolean isOrderStyleDirty()
    {
        return orderStyleDirty;
    }

    public void setBulkOrderEnabled(boolean enabled)
    {
        // Changes only whether the box can be changed; its tick is left as it is.
        bulkOrder.setDisable(!enabled);
    }

    public void setShortSellEnabled(boolean enabled)
    {
        // Unlike updateBuySell, which writes "0" for a sell, this sets the text to null in both
        // cases.
        shortSellQuantity.setDisable(!enabled);
        shortSellQuantity.textProperty().setValue(null);
    }

    public PriceSpinner getPriceSpinner()
    {
        return price;
    }

    public OrderDestinationHelper getOrderDestinationHelper()
    {
        return orderDestinationHelper;
    }

    public void setDefaultsEnabled(boolean enabled)
    {
        // Enabling triggers an immediate refresh; disabling only sets the flag.
        disableDefaults = !enabled;
        if (enabled)
        {
            updateDefaultValues();
        }
    }

    public void setDefaultsEnabledSilently(boolean enabled)
    {
        // Flag only: re-enabling through this method does not refresh, so a caller can restore
        // defaults without running the presenter's update.
        disableDefaults = !enabled;
    }

    public void setMode(ConditionalOrderPadMode mode)
    {
        // Only CANCEL disables the two panes; NEW, CLONE and REPLACE enable both, and any other
        // mode leaves them unchanged.
        switch(mode)
        {
            case NEW:
                triggerDetailsPane.setDisable(false);
                orderPane.setDisable(false);
                break;
            case CLONE:
                triggerDetailsPane.setDisable(false);
                orderPane.setDisable(false);
                break;
            case REPLACE:
                triggerDetailsPane.setDisable(false);
                orderPane.setDisable(false);
                break;
            case CANCEL:
                triggerDetailsPane.setDisable(true);
                orderPane.setDisable(true);
                break;
            default:
                break;
        }
    }

    /**
     * Used to track when fields have been changed since brokerage calculation.
     */
    private static class DirtyListener implements InvalidationListener
    {
        /**
         * Starts false; once set it stays true until clearDirty, however many further changes
         * arrive.
         */
        private boolean dirty = false;

        @Override
        public void invalidated(Observable observable)
        {
            dirty = true;
        }

        public boolean isDirty()
        {
            return dirty;
        }

        public void clearDirty()
        {
            dirty = false;
        }
    }

    /**
     * The plain clock reads that TimeProviderAspect proceeds to through this view's closures.
     */
    static final Calendar getInstance_aroundBody0(ConditionalOrderView view, JoinPoint joinPoint) {
        // Calendar.getInstance returns a new calendar for the current time in the default time
        // zone and locale; both parameters are ignored.
        return Calendar.getInstance();
    }

    /**
     * Same read as getInstance_aroundBody0; each call builds a new Calendar.
     */
    static final Calendar getInstance_aroundBody2(ConditionalOrderView view, JoinPoint joinPoint) {
        return Calendar.getInstance();
    }

    /**
     * Same read again, returning its own new Calendar.
     */
    static final Calendar getInstance_aroundBody4(ConditionalOrderView view, JoinPoint joinPoint) {
        return Calendar.getInstance();
    }

    /**
     * new Date() captures the current instant in milliseconds since the epoch, with no time zone
     * attached.
     */
    static final Date init$_aroundBody6(ConditionalOrderView view, JoinPoint joinPoint) {
        return new Date();
    }

    /**
     * Same read as init$_aroundBody6.
     */
    static final Date init$_aroundBody8(ConditionalOrderView view, JoinPoint joinPoint) {
        return new Date();
    }
}
