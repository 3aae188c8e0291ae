/*
 * A JavaFX order-entry form that loads its controls through FXBinder and sends every user action
 * to OrderPadPresenter through getPresenter(). Listeners keep dependent controls consistent: the
 * side choice restyles the pad and sets the short-sell field, iceberg and undisclosed untick each
 * other, order-type and destination rules enable or blank optional fields, and any change to a
 * calculation input wipes the brokerage estimate. Several pieces of state are shared:
 * orderStyleDirty, a brokerage dirty flag, a validity dirty flag kept by OrderDestinationHelper,
 * and disableDefaults, which blocks presenter default lookups while clear() or
 * clearFieldsForRepeat() reset many fields. The placed date-time is stamped by passing a
 * Date-creating closure to TimeProviderAspect.serverTimeOffsetDate. cleanup() detaches the
 * listeners and destroys the suggest boxes, so it must be the last call made on the view.
 */
package au.com.bravitro.trademax.client.widget.orderpad;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadAdminFeeScaleProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageScaleProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerageType;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.drag.DragUtil;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.search.TakenBySuggestBoxSearch;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.BrokerageView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ComplianceView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.advice.AdviceWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.regulatory.RegulatoryWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.settlement.SettlementWidget;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The four interfaces let the shared order-pad helpers and presenter reach the compliance,
 * brokerage, order and button controls of this view.
 */
public class OrderPadView extends AbstractFXView<OrderPadPresenter> implements ComplianceView, BrokerageView, OrderView, HasButtonState {

    /**
     * Root container; applySideStyles puts the buyOrderPad or sellOrderPad style class on it.
     */
    @FXML
    private VBox orderPadView;

    @FXML
    private AdviceWidget adviceWidget;

    @FXML
    private SettlementWidget settlementWidget;

    @FXML
    private RegulatoryWidget regulatoryWidget;

    @FXML
    private MarketInfoWidget marketInfoWidget;

    @FXML
    private TextField accountDetails;
    @FXML
    private TextField accountName;
    @FXML
    private TextField accountNumber;
    /**
     * Admin fee scale choice; configureBrokerage gives it a converter that shows each scale's
     * description. It is hidden for PIMS accounts.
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
    /**
     * Free-text brokerage amount, visible for VALUE and PERCENTAGE and emptied on every brokerage
     * type change.
     */
    @FXML
    private TextField brokerageValue;
    /**
     * Brokerage scale list, visible only when the brokerage type is SCALE.
     */
    @FXML
    private ComboBox<OrderPadBrokerageScaleProxy> brokerageValueList;
    @FXML
    private RadioButton buyCheck;
    @FXML
    private Button calculateButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button clearButton;
    @FXML
    private TextField cnoteComment;
    @FXML
    private TextField commission;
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
    @FXML
    private ComboBox<OrderMethodTypeProxy> orderMethod;
    @FXML
    private ComboBox<Order.OrderStyleType> orderOperation;
    @FXML
    private TextField placer;
    @FXML
    private TextField takenBy;
    @FXML
    private ComboBox<Order.ClientOrderType> orderType;
    @FXML
    private CheckBox bulkOrder;
    /**
     * Price entry; getPrice() exposes only its inner number field, and getPriceSpinner() exposes
     * the whole control.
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
    private MenuButton submitAndRepeatButton;
    @FXML
    private Button submitOrderButton;
    @FXML
    private DateTextField placedDateTime;
    @FXML
    private TextField estimatedValue;
    @FXML
    private TextField tradeValue;
    @FXML
    private TextField units;
    /**
     * Editable only while Sell is selected and the presenter allows short sells.
     */
    @FXML
    private TextField shortSellQuantity;

    @FXML
    private ComboBox<Order.TimeValidityType> validity;

    @FXML
    private ComboBox<ExchangeMarket> exchangeMarket;

    @FXML
    private ComboBox<String> currencyCode;

    @FXML
    private ComboBox<String> settlementCurrencyCode;

    @FXML
    private ComboBox<OrderDestinationTypeProxy> orderDestination;

    @FXML
    private Button destinationParametersButton;

    /**
     * Editable only while iceberg is ticked and the field rules allow a displayed quantity.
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
    private CheckBox iceberg;

    /**
     * The handlers on these menu items are removed in cleanup().
     */
    @FXML
    MenuItem retainAccountMenuItem;

    @FXML
    MenuItem retainInstrumentMenuItem;

    @FXML
    MenuItem retainAllMenuItem;

    /**
     * Each suggest box wraps one of the text fields above. All four are destroyed and set to null
     * in cleanup().
     */
    private SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;

    private SuggestBox<AccountProxy> accountSuggestBox;

    private SuggestBox<UserProxy> takenBySuggestBox;

    private SuggestBox<String> placerSuggestBox;

    /**
     * Set by any change to the order style selection, including changes made from code. The
     * constructor and clear() reset it right after they set STANDARD, so the default value does
     * not count as a change.
     */
    private boolean orderStyleDirty = false;

    /**
     * Records whether any watched brokerage input changed since the last clearDirty(); it only
     * starts watching once configureBrokerage() has run.
     */
    private final DirtyListener brokerageFieldsDirtyListener = new DirtyListener();

    /**
     * While true, updateDefaultValues() skips the presenter, so bulk resets do not start a
     * defaults lookup for every field they touch.
     */
    private boolean disableDefaults = false;

    /**
     * Decides, from destination, market, order type and validity, which optional order fields may
     * be used.
     */
    private final OrderPadFieldRules orderPadFieldRules;

    /**
     * Wipes the computed estimate fields whenever an input that fed the last brokerage calculation
     * changes, so a stale estimate is never shown next to new inputs.
     */
    private final InvalidationListener calculationInvalidatedListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            clearBrokerageEstimateFields();
        }
    };
    /**
     * Owns the market, currency, destination, order type, validity, expiry and price controls and
     * reports back through the updateOrderTypeState callback.
     */
    private final OrderDestinationHelper orderDestinationHelper;
    /**
     * These listeners are kept in fields so that cleanup() can remove the same instances.
     */
    private ChangeListener<Boolean> updateBuySellListener;
    private ChangeListener<Boolean> undisclosedChangeListener;
    private ChangeListener<Boolean> icebergChangeListener;
    private final ChangeListener<OrderDestinationTypeProxy> orderDestinationChangeListener;
    private ChangeListener<BrokerageType> brokerageTypeChangeListener;
    private ChangeListener<Order.OrderStyleType> orderOperationChangeListener;
    private final ChangeListener<AccountProxy> accountChangeListener;
    private final ChangeListener<InstrumentSearchResultProxy> instrumentChangeListener;

    /**
     * Supplies the switches that remove order styles from the order operation list.
     */
    private final AppContext appContext;

    // Join points for the "new Date()" calls advised by TimeProviderAspect
    private static JoinPoint.StaticPart placedDateJoinPoint;
    private static JoinPoint.StaticPart repeatDateJoinPoint;
    private static JoinPoint.StaticPart clearDateJoinPoint;

    /**
     * Setup order matters: controls are bound first, then the suggest boxes and listeners are
     * created, then starting values are set. Default lookups go through updateDefaultValues(),
     * which does nothing while no presenter is attached.
     */
    @Inject
    public OrderPadView(OrderPadHelperFactory orderPadHelperFactory, OrderPadFieldRules orderPadFieldRules, AppContext appContext) {
        this.orderPadFieldRules = orderPadFieldRules;
        this.appContext = appContext;

        // Fills every @FXML field, so it must run before any control is touched.
        initWidget(FXBinder.createAndBindUi(this));

        // The placed time shows a two-digit year and 24-hour hours and minutes.
        placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));

        // Drag and Drop of InstrumentIds
        instrumentId.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                // Inside this handler the name instrumentId refers to the dragged id, not to the
                // text field of the same name.
                InstrumentId instrumentId = DragUtil.getInstrumentId(dragEvent);
                if (dragEvent.getGestureSource() != instrumentId && instrumentId != null) {
                    // Accepts copy or move only when the drag carries an instrument id. Consuming
                    // the event keeps parent handlers from also acting on it.
                    dragEvent.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
                dragEvent.consume();
            }
        });

        instrumentId.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                InstrumentId instrumentId = DragUtil.getInstrumentId(dragEvent);
                if (instrumentId != null) {
                    // Passes true here, while the selection listener below passes false for the
                    // same presenter call.
                    getPresenter().onInstrumentChanged(instrumentId, true);
                }

                // The drop is reported as complete even when no instrument id could be read.
                dragEvent.setDropCompleted(true);
                dragEvent.consume();
            }
        });

        // Each box shows up to 15 popup suggestions. The account box also gets a 700-pixel list,
        // taken-by and placer start searching after one character, and only placer turns off
        // forceSelection.
        instrumentSuggestBox = new SuggestBoxBuilder<InstrumentSearchResultProxy>(instrumentId)
                .visibleSuggestions(15)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .build();

        accountSuggestBox = new SuggestBoxBuilder<AccountProxy>(accountNumber)
                .visibleSuggestions(15)
                .popupSuggestionsDisplay()
                .preferredListViewWidth(700)
                .buildDisplay()
                .build();

        takenBySuggestBox = new SuggestBoxBuilder<UserProxy>(takenBy)
                .visibleSuggestions(15)
                .minimumNumberOfCharacters(1)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .build();

        placerSuggestBox = new SuggestBoxBuilder<String>(placer)
                .visibleSuggestions(15)
                .minimumNumberOfCharacters(1)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .forceSelection(false)
                .build();

        // configureOrderOperation must come before the STANDARD value is set at the end, so that
        // the change is recorded and can then be cleared. configureBuySell applies the side state
        // at once.
        configureOrderOperation();
        configureOrderMethod();
        configureBuySell();
        configureUndisclosed();
        configureIceberg();

        // On each account change the presenter fills in account details first, then the PIMS
        // layout is applied, and then defaults are requested.
        this.accountChangeListener = new ChangeListener<AccountProxy>() {
            @Override
            public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {

                getPresenter().configureAccountDetails(newValue);
                updateAccountValues(newValue);
                updateDefaultValues();
            }
        };
        accountSuggestBox.selectedObjectProperty().addListener(this.accountChangeListener);

        // Applies the layout for the current selection, because the listener only reacts to later
        // changes. A null account takes the non-PIMS branch.
        updateAccountValues(accountSuggestBox.getSelectedObject());

        this.instrumentChangeListener = new ChangeListener<InstrumentSearchResultProxy>() {
            @Override
            public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observableValue, InstrumentSearchResultProxy oldValue,
                                InstrumentSearchResultProxy newValue) {

                getPresenter().configureInstrumentDetails(newValue);
                // A cleared selection gives a null id, which is passed on to the presenter
                // unchanged.
                InstrumentId instrumentId = (newValue != null) ? InstrumentId.forId(newValue.getInstrumentId()) : null;

                updateDefaultValues();
                getPresenter().onInstrumentChanged(instrumentId, false);
            }
        };
        instrumentSuggestBox.selectedObjectProperty().addListener(this.instrumentChangeListener);

        // Unlike the placed time, the expiry date uses a four-digit year and no time.
        expiryDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        // A PlacedDateClosure holding this view and a join point built from placedDateJoinPoint is
        // handed to TimeProviderAspect.serverTimeOffsetDate. It can create the local Date through
        // createPlacedDate, and the result, cast to Date, becomes the starting placed time.
        placedDateTime.setDateValue(((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(new PlacedDateClosure(new Object[]{this, Factory.makeJP(placedDateJoinPoint, this, null)}).linkClosureAndJoinPoint(4096))));

        // The callback passes the helper's requests back to updateOrderTypeState, so field
        // availability is recomputed whenever the helper changes order-type-related values.
        orderDestinationHelper = orderPadHelperFactory.newOrderTypeHelper(
                exchangeMarket, currencyCode, orderDestination,
                orderType, validity, expiryDate,
                price, new OrderDestinationHelper.UpdateOrderTypeStateCallback() {

                    @Override
                    public void updateOrderTypeState() {
                        OrderPadView.this.updateOrderTypeState();
                    }
                });

        // Sets the starting enabled state of the button, because the listener below only fires on
        // later destination changes.
        destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(orderDestination.getSelectionModel().getSelectedItem()));

        orderDestinationChangeListener = new ChangeListener<OrderDestinationTypeProxy>() {

            @Override
            public void changed(ObservableValue<? extends OrderDestinationTypeProxy> observableValue, OrderDestinationTypeProxy oldValue,
                                OrderDestinationTypeProxy newValue) {

                // The parameters button is enabled only for destinations where supportsAlgos
                // returns true.
                destinationParametersButton.setDisable(!OrderDestinationTypeProxy.supportsAlgos(newValue));
                getPresenter().onDestinationChanged(newValue);
            }
        };
        orderDestination.valueProperty().addListener(orderDestinationChangeListener);

        // set initial values
        orderDestinationHelper.resetFields();
        // STANDARD marks the style dirty through its listener; the next two calls reset the style
        // and validity flags so the starting values do not count as user edits.
        orderOperation.setValue(Order.OrderStyleType.STANDARD);
        clearOrderStyleDirty();
        clearValidityDirty();
        // PHONE replaces the first-item selection made in configureOrderMethod.
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);
    }

    /**
     * Follows account, then account id, then source, with null at any step giving a null source.
     * Only PIMS_SHARES and PIMS_DCA switch to the reduced layout.
     */
    private void updateAccountValues(AccountProxy accountProxy) {
        AccountIdProxy accountIdProxy = ((accountProxy != null) ? accountProxy.getAccountId() : null);
        AccountSourceProxy accountSource = (accountIdProxy != null) ? accountIdProxy.getAccountSource() : null;

        // For example, a PIMS_DCA account hides the admin fee choice, GST and minimum brokerage
        // with their labels, and widens trade value, commission, admin fee value and estimated
        // value to two columns.
        boolean isPims = (accountSource == AccountSourceProxy.PIMS_SHARES || accountSource == AccountSourceProxy.PIMS_DCA);
        if (isPims) {
            // PIMS accounts: hide some brokerage fields
            adminFee.setVisible(false);
            adminFeeLabel.setVisible(false);
            gst.setVisible(false);
            gstLabel.setVisible(false);
            minBrokerage.setVisible(false);
            minBrokerageLabel.setVisible(false);

            // ...and expand the displayed fields
            GridPane.setColumnSpan(tradeValue, 2);
            GridPane.setColumnSpan(commission, 2);
            GridPane.setColumnSpan(adminFeeValue, 2);
            GridPane.setColumnSpan(estimatedValue, 2);

        } else {
            adminFee.setVisible(true);
            adminFeeLabel.setVisible(true);
            gst.setVisible(true);
            gstLabel.setVisible(true);
            minBrokerage.setVisible(true);
            minBrokerageLabel.setVisible(true);

            // A null span removes the constraint, so GridPane falls back to its default span of
            // one column.
            GridPane.setColumnSpan(tradeValue, null);
            GridPane.setColumnSpan(commission, null);
            GridPane.setColumnSpan(adminFeeValue, null);
            GridPane.setColumnSpan(estimatedValue, null);
        }
    }

    /**
     * The constructor does not call this, so until it runs the brokerage combos have no items,
     * converters or listeners, and areBrokerageFieldsDirty() stays false. Calling it twice would
     * register every listener twice.
     */
    void configureBrokerage() {
        brokerageType.setConverter(new EnumStringConverter<BrokerageType>());
        // Lists every BrokerageType constant and starts on SCALE.
        brokerageType.getItems().setAll(EnumSet.allOf(BrokerageType.class));
        brokerageType.setValue(BrokerageType.SCALE);

        brokerageValueList.setConverter(new ComboBoxStringConverter<OrderPadBrokerageScaleProxy>() {
            @Override
            public String toString(OrderPadBrokerageScaleProxy orderPadBrokerageScaleProxy) {
                // A null item renders as empty text, so a cleared combo shows blank.
                if (orderPadBrokerageScaleProxy == null) return "";

                return orderPadBrokerageScaleProxy.descriptionProperty().get();
            }
        });

        adminFee.setConverter(new ComboBoxStringConverter<OrderPadAdminFeeScaleProxy>() {
            @Override
            public String toString(OrderPadAdminFeeScaleProxy orderPadAdminFeeScaleProxy) {
                if (orderPadAdminFeeScaleProxy == null) return "";

                return orderPadAdminFeeScaleProxy.descriptionProperty().get();
            }
        });

        brokerageTypeChangeListener = new ChangeListener<BrokerageType>() {
            @Override
            public void changed(ObservableValue<? extends BrokerageType> observableValue, BrokerageType brokerageType, BrokerageType brokerageType2) {
                updateBrokerageType();
            }
        };
        brokerageType.getSelectionModel()
                .selectedItemProperty()
                .addListener(brokerageTypeChangeListener);

        // Needed for the starting SCALE value, because that value was set before the listener was
        // attached.
        updateBrokerageType();

        // Add invalidation listeners for values that may make previous brokerage calculations invalid
        brokerageType.getSelectionModel().selectedItemProperty().addListener(calculationInvalidatedListener);
        brokerageValue.textProperty().addListener(calculationInvalidatedListener);
        brokerageValueList.getSelectionModel().selectedItemProperty().addListener(calculationInvalidatedListener);
        adminFee.getSelectionModel().selectedItemProperty().addListener(calculationInvalidatedListener);
        minBrokerage.textProperty().addListener(calculationInvalidatedListener);

        // The side, units, price, instrument and account also feed the estimate, so changing any
        // of them clears it too.
        sellCheck.selectedProperty().addListener(calculationInvalidatedListener);
        buyCheck.selectedProperty().addListener(calculationInvalidatedListener);
        units.textProperty().addListener(calculationInvalidatedListener);
        price.textProperty().addListener(calculationInvalidatedListener);

        instrumentSuggestBox.selectedObjectProperty().addListener(calculationInvalidatedListener);
        accountSuggestBox.selectedObjectProperty().addListener(calculationInvalidatedListener);

        // Track changes to the brokerage fields
        brokerageType.getSelectionModel().selectedItemProperty().addListener(brokerageFieldsDirtyListener);
        adminFee.getSelectionModel().selectedItemProperty().addListener(brokerageFieldsDirtyListener);
        brokerageType.getSelectionModel().selectedItemProperty().addListener(brokerageFieldsDirtyListener);
        brokerageValue.textProperty().addListener(brokerageFieldsDirtyListener);
        brokerageValueList.getSelectionModel().selectedItemProperty().addListener(brokerageFieldsDirtyListener);
    }

    /**
     * The helper takes the destination before the market, so the arguments are passed in a
     * different order than this method receives them.
     */
    public void setDestinationAndOrderType(Instrument instrument, ExchangeMarket exchangeMarket, String currencyCode,
                                           OrderDestinationTypeProxy destinationType, Order.ClientOrderType orderType, Order.TimeValidityType validityType) {

        orderDestinationHelper.setPlaceHolderOrderValues(instrument, destinationType, exchangeMarket, currencyCode, orderType, validityType);
    }

    public void onShowDestinationParameters(ActionEvent actionEvent) {
        getPresenter().showDestinationParameters();
    }

    /**
     * SCALE shows the list and VALUE or PERCENTAGE show the text field. A null type leaves
     * visibility as it is. The text is always emptied, so a value typed under one type never
     * carries over to another.
     */
    private void updateBrokerageType() {
        BrokerageType brokerageTypeValue = brokerageType.getSelectionModel().getSelectedItem();
        if (brokerageTypeValue != null) {

            switch (brokerageTypeValue) {
                case SCALE:
                    brokerageValue.setVisible(false);
                    brokerageValueList.setVisible(true);
                    break;
                case VALUE:
                    brokerageValue.setVisible(true);
                    brokerageValueList.setVisible(false);
                    break;
                case PERCENTAGE:
                    brokerageValue.setVisible(true);
                    brokerageValueList.setVisible(false);
                    break;
            }
        }
        brokerageValue.setText("");
    }

    private void configureOrderOperation() {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and
        // remove() on it would throw UnsupportedOperationException.
        List orderStyleTypes = new ArrayList<>(Arrays.asList(Order.OrderStyleType.values()));

        if (appContext.isOrderStyleAdviserWorkingDisabled()) {
            orderStyleTypes.remove(Order.OrderStyleType.ADVISER_WORKING);
        }

        if (appContext.isOrderStyleOperatorWorkingDisabled()) {
            orderStyleTypes.remove(Order.OrderStyleType.OPERATOR_WORKING);
        }

        if (appContext.isOrderStyleBackOfficeDisabled()) {
            orderStyleTypes.remove(Order.OrderStyleType.BACK_OFFICE);
        }

        // The choices keep enum order, minus the styles the application context disables.
        orderOperation.getItems().setAll(orderStyleTypes);

        orderOperation.setConverter(new EnumStringConverter<Order.OrderStyleType>());

        orderOperationChangeListener = new ChangeListener<Order.OrderStyleType>() {
            @Override
            public void changed(ObservableValue<? extends Order.OrderStyleType> observableValue, Order.OrderStyleType orderStyleType, Order.OrderStyleType orderStyleType2) {

                // Any selection change marks the style dirty; only clearOrderStyleDirty() resets
                // it.
                OrderPadView.this.orderStyleDirty = true;
            }
        };

        orderOperation.getSelectionModel().selectedItemProperty().addListener(orderOperationChangeListener);
    }

    private void configureOrderMethod() {
        // Offers every method type and selects the first; the constructor then replaces it with
        // PHONE.
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter(new EnumStringConverter<OrderMethodTypeProxy>());
        orderMethod.getSelectionModel().select(0);
    }

    private void configureUndisclosed() {

        // Ticking undisclosed empties displayed units and unticks iceberg; unticking it does
        // nothing. With the iceberg listener, the two boxes untick each other whenever one of them
        // is ticked.
        undisclosedChangeListener = new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    displayedUnits.setText("");
                    iceberg.setSelected(false);
                }
            }
        };
        undisclosed.selectedProperty().addListener(undisclosedChangeListener);
    }

    private void configureIceberg() {

        icebergChangeListener = new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                // Unticking iceberg empties displayed units, and ticking it unticks undisclosed.
                // Either way the displayed units field ends up enabled exactly when iceberg is
                // ticked.
                if (!newValue) {
                    displayedUnits.setText("");
                } else {
                    undisclosed.setSelected(false);
                }
                displayedUnits.setDisable(!newValue);
            }
        };
        iceberg.selectedProperty().addListener(icebergChangeListener);
    }
    private void configureBuySell() {
        // One listener serves both radio buttons, so updateBuySell runs on every change to either
        // one.
        updateBuySellListener = new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                updateBuySell();
            }
        };

        buyCheck.selectedProperty().addListener(updateBuySellListener);
        sellCheck.selectedProperty().addListener(updateBuySellListener);

        // Applies the side state once at start, before any toggle happens.
        updateBuySell();
    }

    public void initFocus() {
        accountNumber.requestFocus();
    }

    public void setInstrumentSearches(List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> searches) {
        instrumentSuggestBox.setSearches(searches);
    }

    public void setAccountSearches(List<SuggestBoxSearchCategory<AccountProxy>> accountSearches) {
        accountSuggestBox.setSearches(accountSearches);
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
     * Exposed so the presenter can observe the selected account directly.
     */
    public ObservableValue<AccountProxy> selectedAccountProperty() {
        return accountSuggestBox.selectedObjectProperty();
    }

    public void onCancel(ActionEvent actionEvent) {
        getPresenter().cancel();
    }

    public void onClear(ActionEvent actionEvent) {
        getPresenter().onClear();
    }

    public void onSubmit(ActionEvent actionEvent) {
        // A null repeat type means a plain submit; the repeat handlers below pass a RepeatType
        // instead.
        getPresenter().placeOrder(null);
    }

    public void onSubmitAndRepeatAccount(ActionEvent actionEvent) {
        getPresenter().placeOrder(OrderPadPresenter.RepeatType.REPEAT_ACCOUNT);
    }

    public void onSubmitAndRepeatBooking(ActionEvent actionEvent) {
        getPresenter().placeOrder(OrderPadPresenter.RepeatType.REPEAT_BOOKING);
    }

    public void onSubmitAndRepeatInsto(ActionEvent actionEvent) {
        getPresenter().placeOrder(OrderPadPresenter.RepeatType.REPEAT_INSTO);
    }

    public void onCalculate(ActionEvent actionEvent) {
        getPresenter().calculateBrokerage();
    }

    @Override
    public TextField getAccountDetails() {
        return accountDetails;
    }

    @Override
    public TextField getAccountNumber() {
        return accountNumber;
    }

    public SuggestBox<AccountProxy> getAccountSuggestBox() {
        return accountSuggestBox;
    }

    @Override
    public TextField getAccountName() {
        return accountName;
    }

    public RadioButton getBuyCheck() {
        return buyCheck;
    }

    @Override
    public DateTextField getExpiryDate() {
        return expiryDate;
    }

    @Override
    public ComboBox<Order.OrderStyleType> getOrderOperation() {
        return orderOperation;
    }

    /**
     * Returns the spinner's inner text field, not the spinner itself.
     */
    @Override
    public TextField getPrice() {
        return price.getNumberField();
    }

    /**
     * True once any watched brokerage input has changed since the last clearBrokerageDirty(),
     * clear() or brokerage reset on repeat.
     */
    @Override
    public boolean areBrokerageFieldsDirty() {
        return brokerageFieldsDirtyListener.isDirty();
    }

    @Override
    public void clearBrokerageDirty() {
        brokerageFieldsDirtyListener.clearDirty();
    }

    @Override
    public TextField getInstrumentId() {
        return instrumentId;
    }

    public RadioButton getSellCheck() {
        return sellCheck;
    }

    @Override
    public TextField getUnits() {
        return units;
    }

    public TextField getShortSellQuantity() {
        return shortSellQuantity;
    }

    @Override
    public ComboBox<Order.TimeValidityType> getValidity() {
        return validity;
    }

    @Override
    public void clearValidityDirty() {
        orderDestinationHelper.clearValidityDirty();
    }

    @Override
    public void clearOrderStyleDirty() {
        this.orderStyleDirty = false;
    }

    public ComboBox<Order.ClientOrderType> getOrderType() {
        return orderType;
    }

    public CheckBox getBulkOrder() {
        return bulkOrder;
    }

    @Override
    public TextField getMinBrokerage() {
        return minBrokerage;
    }

    @Override
    public ComboBox<OrderPadAdminFeeScaleProxy> getAdminFee() {
        return adminFee;
    }

    @Override
    public ComboBox<BrokerageType> getBrokerageType() {
        return brokerageType;
    }

    @Override
    public TextField getBrokerageValue() {
        return brokerageValue;
    }

    @Override
    public ComboBox<OrderPadBrokerageScaleProxy> getBrokerageValueList() {
        return brokerageValueList;
    }

    public InstrumentSearchResultProxy getInstrument() {
        return instrumentSuggestBox.getSelectedObject();
    }

    public AccountProxy getAccount() {
        return accountSuggestBox.getSelectedObject();
    }

    @Override
    public UserProxy getTakenBy() {
        return takenBySuggestBox.getSelectedObject();
    }

    @Override
    public void setTakenBy(UserProxy takenBy) {
        // A null user clears the selection; otherwise the user is wrapped in a suggestion so the
        // suggest box can select it.
        takenBySuggestBox.setSelectedSuggestion(takenBy != null ?
                new TakenBySuggestBoxSearch.TakenBySuggestion(takenBy, 0) : null);
    }

    public void setAccount(AccountProxy account) {
        accountSuggestBox.setSelectedSuggestion(account != null ?
                new BackOfficeAccountSuggestion(account, 0) : null);
    }

    public void setInstrument(Instrument instrument) {
        instrumentSuggestBox.setSelectedSuggestion(instrument != null ?
                new InstrumentSearch.InstrumentSearchResultSuggestion(InstrumentSearch.searchResultFromInstrument(instrument), true) : null);
    }

    public SideTypeProxy getSide() {
        // Buy is checked first; the result is null when neither side is selected.
        return buyCheck.isSelected() ? SideTypeProxy.BUY :
                sellCheck.isSelected() ? SideTypeProxy.SELL : null;
    }

    public TextField getAdminFeeValue() {
        return adminFeeValue;
    }

    public TextField getCommission() {
        return commission;
    }

    @Override
    public TextField getMiscFee() {
        return miscFeeValue;
    }

    public TextField getGst() {
        return gst;
    }

    public TextField getEstimatedValue() {
        return estimatedValue;
    }

    public TextField getTradeValue() {
        return tradeValue;
    }

    public TextField getBoInstruction() {
        return boInstruction;
    }

    public TextField getCnoteComment() {
        return cnoteComment;
    }

    public TextField getOpInstruction() {
        return opInstruction;
    }

    public TextField getCrossReference() {
        return crossReference;
    }

    @Override
    public TextField getPlacer() {
        return placer;
    }

    public TextField getSrn() {
        return srn;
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

    public RegulatoryWidget getRegulatoryWidget() {
        return regulatoryWidget;
    }

    public MarketInfoWidget getMarketInfoWidget() {
        return marketInfoWidget;
    }

    public ObservableValue<InstrumentSearchResultProxy> selectedInstrumentProperty() {
        return instrumentSuggestBox.selectedObjectProperty();
    }

    public ObservableValue<String> unitsProperty() {
        return units.textProperty();
    }

    public TextField getDisplayedUnits() {
        return displayedUnits;
    }

    public CheckBox getIceberg() {
        return iceberg;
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

    @Override
    public ComboBox<OrderDestinationTypeProxy> getOrderDestination() {
        return orderDestination;
    }

    public ComboBox<ExchangeMarket> getExchangeMarket() {
        return exchangeMarket;
    }

    public ComboBox<String> getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public ComboBox<String> getSettlementCurrencyCode() {
        return settlementCurrencyCode;
    }

    @Override
    public ButtonState getButtonState() {
        // Builds a new ButtonState around the four action buttons on every call.
        return new ButtonState(submitOrderButton, submitAndRepeatButton, clearButton, cancelButton);
    }

    /**
     * Price and Calculate are enabled only when there is an order type and it can have a limit
     * price. Otherwise the price is emptied; a price of "0" is emptied too, even when enabled. For
     * example, with no order type selected the price is disabled and blank.
     */
    public void updateOrderTypeState() {
        Order.ClientOrderType selectedValue = orderType.getValue();

        boolean notLimit = (selectedValue == null) || ((!selectedValue.canHaveLimitPrice()));

        price.setDisable(notLimit);
        calculateButton.setDisable(notLimit);
        if (notLimit) {
            price.setText("");
        } else if ("0".equals(price.getText())) {
            price.setText("");
        }

        // Determine which fields the rules allow for the current destination, market, order type and validity
        OrderDestinationTypeProxy orderDestination = this.orderDestination.getValue();
        ExchangeMarket exchangeMarket = this.exchangeMarket.getValue();
        boolean supportsDisplayedQty = orderPadFieldRules.supportsDisplayedQuantity(orderDestination, exchangeMarket, selectedValue, validity.getValue());

        if (!supportsDisplayedQty) {
            displayedUnits.setText("");
        }
        // Disable Displayed Units if not iceberg
        displayedUnits.setDisable(!supportsDisplayedQty || !iceberg.isSelected());

        boolean supportsUndisclosed = orderPadFieldRules.supportsUndisclosed(orderDestination, exchangeMarket, selectedValue, validity.getValue());
        if (!supportsUndisclosed) {
            // Unticking here fires the undisclosed listener, which does nothing for a false value.
            undisclosed.setSelected(false);
        }
        undisclosed.setDisable(!supportsUndisclosed);
        // Iceberg is only available where undisclosed is supported
        iceberg.setDisable(!supportsUndisclosed);

        boolean supportsMeq = orderPadFieldRules.supportsMinimumExecutionQuantity(orderDestination, exchangeMarket, selectedValue, validity.getValue());
        if (!supportsMeq) {
            minimumExecutionQuantity.setText("");
        }
        // An unsupported minimum execution quantity is emptied and locked, and the single-fill and
        // preference-only boxes below follow the same pattern.
        minimumExecutionQuantity.setDisable(!supportsMeq);

        boolean supportsSingleFill = orderPadFieldRules.supportsSingleFillMinimumQuantity(orderDestination, exchangeMarket, selectedValue, validity.getValue());
        if (!supportsSingleFill) {
            singleFillMinimumQuantity.setSelected(false);
        }
        singleFillMinimumQuantity.setDisable(!supportsSingleFill);

        boolean supportsPreferenceOnly = orderPadFieldRules.supportsPreferenceOnly(orderDestination, exchangeMarket, selectedValue);
        if (!supportsPreferenceOnly) {
            preferenceOnly.setSelected(false);
        }
        preferenceOnly.setDisable(!supportsPreferenceOnly);

    }

    /**
     * Both side classes are removed first, so at most one is present; with no side selected the
     * pad has neither.
     */
    private void applySideStyles() {

        StyleClassUtils.removeAllStyleClasses(orderPadView, "buyOrderPad", "sellOrderPad");
        if (buyCheck.isSelected()) {
            StyleClassUtils.addStyleClass(orderPadView, "buyOrderPad");
        } else if (sellCheck.isSelected()) {
            StyleClassUtils.addStyleClass(orderPadView, "sellOrderPad");
        }
    }

    /**
     * Restyles the pad, requests defaults, then sets the short-sell field. Sell enables it only
     * when the presenter allows short sells and starts it at "0"; any other state disables and
     * empties it. When Sell is selected this needs a presenter.
     */
    private void updateBuySell() {
        applySideStyles();
        updateDefaultValues();
        boolean isSell = getSellCheck().isSelected();
        if (isSell) {
            shortSellQuantity.setDisable(!getPresenter().canExecuteShortSells());
            shortSellQuantity.setText("0");
        } else {
            shortSellQuantity.setDisable(true);
            shortSellQuantity.setText("");
        }
    }

    /**
     * Skipped while defaults are disabled or before a presenter is attached.
     */
    private void updateDefaultValues() {

        if (!disableDefaults && getPresenter() != null) {
            getPresenter().updateDefaultValues();
        }
    }

    /**
     * Receives defaults from the presenter and hands them to the destination helper.
     */
    void updateDefaultValues(OrderPadDefaultsProxy defaultsProxy) {
        orderDestinationHelper.configureDefaultValues(defaultsProxy);
    }

    /**
     * Empties the five computed estimate fields; the misc fee and minimum brokerage are left
     * alone.
     */
    public void clearBrokerageEstimateFields() {
        tradeValue.setText("");
        estimatedValue.setText("");
        gst.setText("");
        commission.setText("");
        adminFeeValue.setText("");
    }

    /**
     * Defaults are off during the reset, so that the final setDefaultsEnabled(true) makes just one
     * lookup. The RepeatType flags choose which groups are cleared; price, units, the optional
     * quantity fields, validity, expiry, destination fields, bulk, SRN and estimates are always
     * cleared.
     */
    void clearFieldsForRepeat(OrderPadPresenter.RepeatType repeatType) {
        setDefaultsEnabled(false);

        if (repeatType.isResetSide()) {
            buyCheck.setSelected(false);
            sellCheck.setSelected(false);
        }
        // Restyles even when the side is kept, because unchanged radio buttons fire no listener.
        applySideStyles();
        if (repeatType.isResetSecurityCode()) {
            instrumentId.setText("");
            instrumentSuggestBox.clear();
        }
        if (repeatType.isResetBrokerage()) {
            brokerageType.setValue(BrokerageType.SCALE);
            brokerageValue.setText("");
            brokerageValueList.setValue(null);
            minBrokerage.setText("");
            // The brokerage dirty flag is reset only when brokerage is reset, so retained
            // brokerage edits stay dirty.
            brokerageFieldsDirtyListener.clearDirty();
        }
        if (repeatType.isResetTime()) {
            // Restamps the placed time through the time aspect, like the constructor, using
            // RepeatDateClosure and repeatDateJoinPoint.
            placedDateTime.setDateValue(((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(new RepeatDateClosure(new Object[]{this, Factory.makeJP(repeatDateJoinPoint, this, null)}).linkClosureAndJoinPoint(4096))));
        }
        if (repeatType.isResetPlacer()) {
            placer.setText("");
        }
        if (repeatType.isResetTaker()) {
            takenBy.setText("");
        }
        if (repeatType.isResetAccount()) {
            accountDetails.setText("");
            accountName.setText("");
            accountSuggestBox.clear();
        }
        price.setText("");
        units.setText("");
        undisclosed.setSelected(false);
        iceberg.setSelected(false);
        displayedUnits.setText("");
        minimumExecutionQuantity.setText("");
        singleFillMinimumQuantity.setSelected(false);
        preferenceOnly.setSelected(false);
        validity.setValue(null);
        expiryDate.setDateValue(null);
        orderDestinationHelper.resetFields();
        bulkOrder.setSelected(false);
        srn.setText("");
        gst.setText("");
        estimatedValue.setText("");
        adminFeeValue.setText("");
        commission.setText("");
        tradeValue.setText("");

        // Resets the validity flag because the validity reset above was done by code. The order
        // style is not touched here, so its dirty flag is kept.
        clearValidityDirty();

        setDefaultsEnabled(true);
    }


    /**
     * Resets the whole pad to its starting state: SCALE brokerage, PHONE method, STANDARD style, a
     * new placed time, cleared widgets and suggest boxes, and every dirty flag reset. Defaults are
     * off until the end.
     */
    public void clear() {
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
        orderOperation.setValue(Order.OrderStyleType.STANDARD);
        placer.setText("");
        orderDestinationHelper.resetFields();
        price.setText("");
        instrumentId.setText("");
        sellCheck.setSelected(false);
        srn.setText("");
        // Restamps the placed time through the time aspect with ClearDateClosure and
        // clearDateJoinPoint.
        placedDateTime.setDateValue(((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(new ClearDateClosure(new Object[]{this, Factory.makeJP(clearDateJoinPoint, this, null)}).linkClosureAndJoinPoint(4096))));
        estimatedValue.setText("");
        tradeValue.setText("");
        units.setText("");
        validity.setValue(null);
        undisclosed.setSelected(false);
        iceberg.setSelected(false);
        displayedUnits.setText("");
        minimumExecutionQuantity.setText("");
        singleFillMinimumQuantity.setSelected(false);
        preferenceOnly.setSelected(false);
        clearValidityDirty();
        // Must come after the STANDARD value is set, or that change made by code would leave the
        // style dirty.
        clearOrderStyleDirty();
        adviceWidget.clear();
        settlementWidget.clear();
        accountSuggestBox.clear();
        instrumentSuggestBox.clear();
        bulkOrder.setSelected(false);
        // Comes after the brokerage fields are reset, so those resets do not count as edits.
        brokerageFieldsDirtyListener.clearDirty();

        // Turning defaults back on triggers a single defaults lookup.
        setDefaultsEnabled(true);
    }

    /**
     * Removes the listeners, converters, action and drag handlers attached during setup, then
     * destroys and nulls the suggest boxes. After this, methods such as getAccount() or
     * setInstrument() throw NullPointerException.
     */
    public void cleanup() {
        // Remove Listeners
        brokerageType.getSelectionModel().selectedItemProperty().removeListener(
                calculationInvalidatedListener);
        brokerageValue.textProperty().removeListener(calculationInvalidatedListener);
        brokerageValueList.getSelectionModel().selectedItemProperty().removeListener(
                calculationInvalidatedListener);
        adminFee.getSelectionModel().selectedItemProperty().removeListener(
                calculationInvalidatedListener);
        minBrokerage.textProperty().removeListener(calculationInvalidatedListener);
        sellCheck.selectedProperty().removeListener(calculationInvalidatedListener);
        buyCheck.selectedProperty().removeListener(calculationInvalidatedListener);
        buyCheck.selectedProperty().removeListener(updateBuySellListener);
        sellCheck.selectedProperty().removeListener(updateBuySellListener);
        undisclosed.selectedProperty().removeListener(undisclosedChangeListener);
        iceberg.selectedProperty().removeListener(icebergChangeListener);
        units.textProperty().removeListener(calculationInvalidatedListener);
        price.textProperty().removeListener(calculationInvalidatedListener);
        instrumentSuggestBox.selectedObjectProperty().removeListener(
                calculationInvalidatedListener);
        accountSuggestBox.selectedObjectProperty().removeListener(
                calculationInvalidatedListener);
        brokerageType.getSelectionModel().selectedItemProperty().removeListener(
                brokerageFieldsDirtyListener);
        adminFee.getSelectionModel().selectedItemProperty().removeListener(
                brokerageFieldsDirtyListener);
        brokerageType.getSelectionModel().selectedItemProperty().removeListener(
                brokerageFieldsDirtyListener);
        brokerageValue.textProperty().removeListener(brokerageFieldsDirtyListener);
        brokerageValueList.getSelectionModel().selectedItemProperty().removeListener(
                brokerageFieldsDirtyListener);
        orderDestination.valueProperty().removeListener(orderDestinationChangeListener);
        orderOperation.getSelectionModel().selectedItemProperty().removeListener(orderOperationChangeListener);

        brokerageType.getSelectionModel()
                .selectedItemProperty()
                .removeListener(brokerageTypeChangeListener);

        instrumentSuggestBox.selectedObjectProperty().removeListener(instrumentChangeListener);
        accountSuggestBox.selectedObjectProperty().removeListener(accountChangeListener);

        adminFee.setConverter(null);
        brokerageValueList.setConverter(null);

        destinationParametersButton.setOnAction(null);

        calculateButton.setOnAction(null);
        cancelButton.setOnAction(null);
        clearButton.setOnAction(null);
        submitOrderButton.setOnAction(null);

        retainAccountMenuItem.setOnAction(null);
        retainInstrumentMenuItem.setOnAction(null);
        retainAllMenuItem.setOnAction(null);

        instrumentId.setOnDragOver(null);
        instrumentId.setOnDragDropped(null);
        // Each box is destroyed before its field is nulled.
        instrumentSuggestBox.destroy();
        accountSuggestBox.destroy();
        takenBySuggestBox.destroy();
        placerSuggestBox.destroy();
        instrumentSuggestBox = null;
        accountSuggestBox = null;
        placerSuggestBox = null;
        takenBySuggestBox = null;
    }

    @Override
    public boolean isTimeValidityDirty() {
        // The validity dirty flag lives in the destination helper rather than in this view.
        return orderDestinationHelper.isTimeValidityDirty();
    }

    @Override
    public boolean isOrderStyleDirty() {
        return this.orderStyleDirty;
    }

    public void setBulkOrderEnabled(boolean enabled) {
        bulkOrder.setDisable(!enabled);
    }

    /**
     * Unlike updateBuySell, this sets the text to null rather than to an empty string or "0".
     */
    public void setShortSellEnabled(boolean enabled) {
        shortSellQuantity.setDisable(!enabled);
        shortSellQuantity.textProperty().setValue(null);
    }

    public PriceSpinner getPriceSpinner() {
        return price;
    }

    public OrderDestinationHelper getOrderDestinationHelper() {
        return orderDestinationHelper;
    }

    /**
     * Disabling only sets the flag; enabling also requests defaults at once. The flag is a single
     * boolean, so a nested disable and enable pair turns defaults back on early.
     */
    public void setDefaultsEnabled(boolean enabled) {
        disableDefaults = !enabled;
        if (enabled)
            updateDefaultValues();
    }

    /**
     * A single flag that any invalidation of a watched value sets and only clearDirty() resets; it
     * does not record which input changed.
     */
    private static class DirtyListener implements InvalidationListener {

        private boolean dirty = false;

        @Override
        public void invalidated(Observable observable) {
            this.dirty = true;
        }

        public boolean isDirty() {
            return dirty;
        }

        public void clearDirty() {
            dirty = false;
        }

    }

    /**
     * Uses a Factory bound to this class to build the three static join-point descriptors, each
     * describing a java.util.Date constructor call. The constructor, clearFieldsForRepeat() and
     * clear() wrap them with Factory.makeJP.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("OrderPadView.java", OrderPadView.class);
        placedDateJoinPoint = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 381);
        repeatDateJoinPoint = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 1052);
        clearDateJoinPoint = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 1119);
    }

    /**
     * Reads the local clock; PlacedDateClosure reaches it when the time aspect proceeds.
     */
    final static Date createPlacedDate(OrderPadView orderPadView, JoinPoint joinPoint) {
        return new Date();
    }

    /**
     * Reads the local clock; RepeatDateClosure reaches it when the time aspect proceeds.
     */
    final static Date createRepeatDate(OrderPadView orderPadView, JoinPoint joinPoint) {
        return new Date();
    }

    /**
     * Reads the local clock; ClearDateClosure reaches it when the time aspect proceeds.
     */
    final static Date createClearDate(OrderPadView orderPadView, JoinPoint joinPoint) {
        return new Date();
    }

    static {
        // Runs once when the class loads, so the join-point descriptors exist before any
        // constructor uses them.
        ajc$preClinit();
    }
}
