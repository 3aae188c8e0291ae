/*
 * Search screen for order history, built on JavaFX. The constructor loads the FXML controls, fills
 * the choice boxes and the status menu, sets a value and cell factory for every results column,
 * and builds three suggest boxes. bindCriteriaProxy ties the criteria controls to a criteria
 * proxy, and unbindCriteriaProxy releases them. The account, adviser code and instrument suggest
 * boxes are not bound directly; pairs of listeners turn a selection into an id, and a flag per
 * pair stops each listener from re-entering the other. Selecting a row tells the presenter, which
 * loads that order's audit events through showOrderAuditEventsLoading and setOrderAuditEvents, and
 * the action buttons work on the selected row.
 */
package au.com.bravitro.trademax.client.widget.orderhistory;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderAuditEventProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderHistoryCriteriaProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.SideAndTransactionType;
import au.com.bravitro.trademax.client.domain.types.MarketTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderStatusClientType;
import au.com.bravitro.trademax.client.domain.types.OrderStatusTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.orders.HasOrderLegs;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.IntegerCellValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.daterange.DateRange;
import au.com.bravitro.trademax.client.support.daterange.DateRangeWidget;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.menubutton.InputMenuButton;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.common.bind.SideAndTransactionTypeBinding;
import au.com.bravitro.trademax.client.widget.common.cell.BrokerageLegsCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.ClientOrderTypeProxyCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.ExchangeMarketCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.LegsCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.OrderDestinationCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.SideAndTransactionTypeProxyCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.StrategyTypeCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.TimeValidityProxyAndExpiryDateCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.UserCellFactory2;
import au.com.bravitro.trademax.client.widget.orders.ButtonMenuItemBinder;
import au.com.bravitro.trademax.client.widget.orders.audit.OrderAuditEventTableWidget;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.util.StringConverter;

import javax.validation.ValidatorFactory;

public class OrderHistoryView extends AbstractFXView<OrderHistoryPresenter> {

    /**
     * Renders a status for the order status menu, with an empty string for null, and parses text
     * back through OrderStatusClientType.fromValue. setOrderStatuses hands it to the menu.
     */
    public static final StringConverter<OrderStatusClientType>
            STATUS_STRING_CONVERTER =
            new StringConverter<OrderStatusClientType>() {

        @Override
        public String toString(OrderStatusClientType orderStatusClientType) {
            return orderStatusClientType == null ? "" : orderStatusClientType.getValue();
        }

        @Override
        public OrderStatusClientType fromString(String s) {
            return OrderStatusClientType.fromValue(s);
        }
    };

    @FXML
    private TextField accountNumberCriterion;
    @FXML
    private TextField adviserCodeCriterion;
    @FXML
    private InputMenuButton<OrderStatusClientType> orderStatusCriterion;
    @FXML
    private TextField orderNumberCriterion;
    @FXML
    private TextField clientReferenceCriterion;
    @FXML
    private TextField orderOriginCriterion;
    @FXML
    private TextField intermediaryIdCriterion;
    @FXML
    private ChoiceBox<SideTypeProxy> sideCriterion;
    @FXML
    private ChoiceBox<MarketTypeProxy> marketCriterion;
    // TODO this is an instrument instead of security

    @FXML
    private TextField securityCriterion;
    @FXML
    private DateRangeWidget dateRangeCriterion;
    @FXML
    private Button searchButton;
    @FXML
    private TableView<OrderHistoryBeanProxy> ordersTable;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, String> accountNumberColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, String> adviserCodeColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, String> tradeSlipsColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, String> backofficeOrderNoColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, BigDecimal> filledUnitsColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, BigDecimal> limitPriceColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, String> currencyColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, String> settlementCurrencyCodeColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, ObservableList<OrderLegBrokerageBeanProxy>>
            brokerageColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, Date> orderDateColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, Integer> orderNumberColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, String[]> userColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, HasOrderLegs> securityCodeColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, OrderStatusClientType> orderStatusColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, SideAndTransactionType> sideColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, BigDecimal> totalUnitsColumn;

    @FXML
    private TableColumn<OrderHistoryBeanProxy, TimeValidityProxyAndExpiryDateCellFactory.Value>
            validityColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, String> clientReferenceColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, ClientOrderTypeProxyCellFactory.Value> orderTypeColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, OrderDestinationTypeProxy> orderDestinationColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, ExchangeMarket> exchangeMarketColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, StrategyTypeProxy> strategyColumn;
    @FXML
    private TableColumn<OrderHistoryBeanProxy, String> originColumn;
    @FXML
    private OrderAuditEventTableWidget orderAuditEventsTable;
    @FXML
    private TitledPane eventsTitledPane;
    @FXML
    private Button exportOrdersButton;
    @FXML
    private Button cloneButton;
    @FXML
    private Button generateOrderReportButton;

    /**
     * Built in the constructor. Each one supplies one of the account, adviser code and instrument
     * criteria through listeners rather than through a bidirectional binding.
     */
    private final SuggestBox<AccountProxy> accountSuggestBox;
    private final SuggestBox<AdviserCodeProxy> adviserCodeSuggestBox;
    private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;

    /**
     * Re-entrancy guards, one per suggest box and id pair. A listener sets its flag while it
     * writes to the other side, so the matching listener returns at once instead of writing back.
     */
    private boolean instrumentChanging = false;
    private boolean accountChanging = false;
    private boolean adviserCodeChanging = false;

    /**
     * Kept in fields so bindCriteriaProxy and unbindCriteriaProxy can remove exactly the listeners
     * they added.
     */
    private ChangeListener<InstrumentSearchResultProxy> instrumentListener;
    private ChangeListener<Integer> instrumentIdListener;

    private ChangeListener<AccountProxy> accountListener;
    private ChangeListener<AccountIdProxy> accountIdListener;
    private ChangeListener<AdviserCodeProxy> adviserCodeListener;
    private ChangeListener<AdviserCodeIdProxy> adviserCodeIdListener;

    @Inject
    public OrderHistoryView(ValidatorFactory validatorFactory) {
        // Every statement below reads @FXML fields, so the UI has to be created and bound to this
        // view before anything else runs.
        initWidget(FXBinder.createAndBindUi(this));

        // Gives the date range widget its validator; onSearchAction depends on this when it calls
        // validate.
        dateRangeCriterion.init(validatorFactory);
        configureSideCriterion();
        // Every status is passed as both the available items and the selected items, so by default
        // a search covers all statuses.
        configureOrderStatusCriterion();
        configureMarketCriterion();
        initColumns();
        configureOrderEventsTable();

        // Account lookups start after two typed characters and show up to 15 suggestions in a
        // popup list 700 wide.
        accountSuggestBox = new SuggestBoxBuilder(accountNumberCriterion)
                .minimumNumberOfCharacters(2)
                .visibleSuggestions(15)
                .popupSuggestionsDisplay()
                .preferredListViewWidth(700d)
                .buildDisplay()
                .build();

        // Adviser codes also wait for two characters but keep the builder's default display, with
        // no popup or display settings.
        adviserCodeSuggestBox = new SuggestBoxBuilder(adviserCodeCriterion)
                .minimumNumberOfCharacters(2)
                .visibleSuggestions(15)
                .build();

        // No minimum character count is set here, so the instrument box uses whatever the builder
        // defaults to.
        instrumentSuggestBox = new SuggestBoxBuilder(securityCriterion)
                .visibleSuggestions(15)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .build();

        //disable export orders
        exportOrdersButton.disableProperty().bind(Bindings.isEmpty(ordersTable.getItems()));

        // Embed export to excel button inside the titled pane
        Button exportToExcelButton = new Button("Excel");
        // The "Excel" button exports the audit events as CSV using the presenter's exporter. It
        // stays disabled while the audit table is empty, for example before any order is selected
        // or while events are loading.
        exportToExcelButton.disableProperty().bind(Bindings.isEmpty(orderAuditEventsTable.getItems()));

        // Puts the button in the titled pane's header, to the right of the title text.
        eventsTitledPane.setGraphic(exportToExcelButton);
        eventsTitledPane.setContentDisplay(ContentDisplay.RIGHT);

        exportToExcelButton.setOnAction(event -> orderAuditEventsTable.exportCsv(
                getPresenter().getCsvExporter()));

        // Shifts the button to the pane's right edge, 2 pixels in. For example, with a pane 400
        // wide, a layoutX of 100 and a button 60 wide, the shift is 238, so the right edge lands
        // at 398. Only the pane width is a dependency, so the shift is recomputed only when the
        // width changes.
        exportToExcelButton.translateXProperty()
                .bind(Bindings.createDoubleBinding(() ->
                                eventsTitledPane.getWidth() - exportToExcelButton.getLayoutX() - exportToExcelButton.getWidth() - 2,
                        eventsTitledPane.widthProperty()));

        // Sets a single value here and is not bound. The selection listener in
        // configureOrderEventsTable applies the same rule on every selection change. If
        // notOrderEntryPermitted changes on its own, nothing updates until the next selection
        // change.
        cloneButton.disableProperty().setValue(
                ordersTable.getSelectionModel().getSelectedItem() == null ||
                        getPresenter().notOrderEntryPermitted().get());

        // The report button is bound to the selection, so it becomes enabled as soon as a row is
        // selected.
        generateOrderReportButton.disableProperty()
                .bind(Bindings.isNull(ordersTable.getSelectionModel().selectedItemProperty()));

        // Context menu copy of the report action; it sends the row selected at click time to the
        // presenter.
        MenuItem generateOrderReportMenuItem = new MenuItem("Generate Order Report");
        generateOrderReportMenuItem.setOnAction(event ->
                getPresenter().generateOrderReport(
                        ordersTable.getSelectionModel().getSelectedItem()));
        // Uses the same rule as the report button, so the menu entry and the button are enabled
        // together.
        generateOrderReportMenuItem.disableProperty()
                .bind(Bindings.isNull(ordersTable.getSelectionModel().selectedItemProperty()));
        // The clone entry comes from cloneButton through ButtonMenuItemBinder, and the report
        // entry is the item built above.
        ordersTable.setContextMenu(new ContextMenu(
                ButtonMenuItemBinder.asMenuItem(cloneButton),
                generateOrderReportMenuItem));
    }

    /**
     * With JavaFX bindBidirectional, the receiver first takes the argument's value, so each proxy
     * property starts with the control's current value. From then on, edits on either side
     * propagate to the other.
     */
    void bindCriteriaProxy(OrderHistoryCriteriaProxy criteriaProxy) {
        criteriaProxy.orderNumberProperty().bindBidirectional(orderNumberCriterion.textProperty());
        criteriaProxy.fromDateProperty().bindBidirectional(dateRangeCriterion.fromProperty());
        criteriaProxy.toDateProperty().bindBidirectional(dateRangeCriterion.toProperty());
        criteriaProxy.sideProperty().bindBidirectional(sideCriterion.valueProperty());
        criteriaProxy.marketProperty().bindBidirectional(marketCriterion.valueProperty());
        criteriaProxy.clientReferenceProperty()
                .bindBidirectional(clientReferenceCriterion.textProperty());
        criteriaProxy.orderOriginProperty().bindBidirectional(orderOriginCriterion.textProperty());
        criteriaProxy.intermediaryIdProperty()
                .bindBidirectional(intermediaryIdCriterion.textProperty());

        // Clears any listeners from an earlier call first, so binding again does not stack a
        // second set on the suggest box.
        removeInstrumentListeners(criteriaProxy);

        instrumentListener = (ObservableValue<? extends InstrumentSearchResultProxy> observable,
                              InstrumentSearchResultProxy oldValue,
                              InstrumentSearchResultProxy newValue) -> {
            // True only while the id listener below is clearing the box, which may fire this
            // listener with a null selection.
            if (instrumentChanging) {
                return;
            }

            instrumentChanging = true;
            // A selection sends its instrument id to the proxy, and clearing the selection sends
            // null.
            criteriaProxy.instrumentIdProperty()
                    .setValue(newValue != null ? newValue.getInstrumentId() : null);
            instrumentChanging = false;
        };
        instrumentSuggestBox.selectedObjectProperty().addListener(instrumentListener);

        // Lets changes on the proxy side reach the suggest box, but only when the id is cleared.
        instrumentIdListener = (ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) -> {
            if (instrumentChanging) {
                return;
            }

            // For example, when the presenter resets the criteria and the id becomes null, the box
            // is cleared, and the flag stops the selection listener from writing null back.
            if (newValue == null) {
                instrumentChanging = true;
                instrumentSuggestBox.clear();
                instrumentChanging = false;
            } else {
                // A non-null id that did not come from the suggest box's own listener is rejected.
                // Ids may only be chosen through the box.
                throw new UnsupportedOperationException("Only allows clearing");
            }
        };
        criteriaProxy.instrumentIdProperty().addListener(instrumentIdListener);

        // Same scheme as the instrument pair, applied to the account suggest box and
        // accountIdProperty.
        removeAccountListeners(criteriaProxy);

        accountListener = (ObservableValue<? extends AccountProxy> observable,
                           AccountProxy oldValue,
                           AccountProxy newValue) -> {
            if (accountChanging) {
                return;
            }

            // Maps the chosen account to its account id, or null once the selection is cleared.
            accountChanging = true;
            criteriaProxy.accountIdProperty()
                    .setValue(newValue != null ? newValue.getAccountId() : null);
            accountChanging = false;
        };
        accountSuggestBox.selectedObjectProperty().addListener(accountListener);

        accountIdListener = (ObservableValue<? extends AccountIdProxy> observable,
                             AccountIdProxy oldValue,
                             AccountIdProxy newValue) -> {
            if (accountChanging) {
                return;
            }

            // Only clearing is supported from the proxy side; any other id throws.
            if (newValue == null) {
                accountChanging = true;
                accountSuggestBox.clear();
                accountChanging = false;
            } else {
                throw new UnsupportedOperationException("Only allows clearing");
            }
        };
        criteriaProxy.accountIdProperty().addListener(accountIdListener);

        // Same scheme again, applied to the adviser code suggest box and adviserCodeIdProperty.
        removeAdviserCodeListeners(criteriaProxy);

        adviserCodeListener = (ObservableValue<? extends AdviserCodeProxy> observable,
                               AdviserCodeProxy oldValue,
                               AdviserCodeProxy newValue) -> {
            if (adviserCodeChanging) {
                return;
            }

            // Maps the chosen adviser code to its id, or null when the selection is cleared.
            adviserCodeChanging = true;
            criteriaProxy.adviserCodeIdProperty()
                    .setValue(newValue != null ? newValue.getAdviserCodeId() : null);
            adviserCodeChanging = false;
        };
        adviserCodeSuggestBox.selectedObjectProperty().addListener(adviserCodeListener);

        adviserCodeIdListener = (ObservableValue<? extends AdviserCodeIdProxy> observable,
                                 AdviserCodeIdProxy oldValue,
                                 AdviserCodeIdProxy newValue) -> {
            if (adviserCodeChanging) {
                return;
            }

            // Only clearing is supported from the proxy side here too; any other id throws.
            if (newValue == null) {
                adviserCodeChanging = true;
                adviserCodeSuggestBox.clear();
                adviserCodeChanging = false;
            } else {
                throw new UnsupportedOperationException("Only allows clearing");
            }
        };
        criteriaProxy.adviserCodeIdProperty().addListener(adviserCodeIdListener);
    }

    /**
     * The null checks let this run before anything has been bound. Setting the fields to null
     * makes a second call do nothing. The id listener is removed from the proxy passed in, so
     * releasing an earlier proxy needs that same proxy.
     */
    private void removeInstrumentListeners(OrderHistoryCriteriaProxy criteriaProxy) {
        if (instrumentListener != null) {
            instrumentSuggestBox.selectedObjectProperty().removeListener(instrumentListener);
            instrumentListener = null;
        }

        if (instrumentIdListener != null) {
            criteriaProxy.instrumentIdProperty().removeListener(instrumentIdListener);
            instrumentIdListener = null;
        }
    }

    /**
     * Account version of removeInstrumentListeners; it uses the same null checks and the same rule
     * about which proxy is passed in.
     */
    private void removeAccountListeners(OrderHistoryCriteriaProxy criteriaProxy) {
        if (accountListener != null) {
            accountSuggestBox.selectedObjectProperty().removeListener(accountListener);
            accountListener = null;
        }

        if (accountIdListener != null) {
            criteriaProxy.accountIdProperty().removeListener(accountIdListener);
            accountIdListener = null;
        }
    }

    /**
     * Adviser code version of removeInstrumentListeners.
     */
    private void removeAdviserCodeListeners(OrderHistoryCriteriaProxy criteriaProxy) {
        if (adviserCodeListener != null) {
            adviserCodeSuggestBox.selectedObjectProperty().removeListener(adviserCodeListener);
            adviserCodeListener = null;
        }

        if (adviserCodeIdListener != null) {
            criteriaProxy.adviserCodeIdProperty().removeListener(adviserCodeIdListener);
            adviserCodeIdListener = null;
        }
    }

    /**
     * Reverses bindCriteriaProxy. Receiver and argument are swapped compared with the bind calls,
     * which is fine because JavaFX matches a bidirectional binding in either order. The listener
     * removals at the end detach the suggest box pairs.
     */
    void unbindCriteriaProxy(OrderHistoryCriteriaProxy criteriaProxy) {
        orderNumberCriterion.textProperty().unbindBidirectional(criteriaProxy.orderNumberProperty());
        dateRangeCriterion.fromProperty().unbindBidirectional(criteriaProxy.fromDateProperty());
        dateRangeCriterion.toProperty().unbindBidirectional(criteriaProxy.toDateProperty());
        sideCriterion.valueProperty().unbindBidirectional(criteriaProxy.sideProperty());
        marketCriterion.valueProperty().unbindBidirectional(criteriaProxy.marketProperty());
        clientReferenceCriterion.textProperty()
                .unbindBidirectional(criteriaProxy.clientReferenceProperty());
        orderOriginCriterion.textProperty().unbindBidirectional(criteriaProxy.orderOriginProperty());
        intermediaryIdCriterion.textProperty().unbindBidirectional(criteriaProxy.intermediaryIdProperty());

        removeInstrumentListeners(criteriaProxy);
        removeAccountListeners(criteriaProxy);
        removeAdviserCodeListeners(criteriaProxy);
    }

    private void configureSideCriterion() {
        // The leading null entry gives the user a "no filter" choice, and it is the first item
        // listed.
        sideCriterion.getItems().add(0, null);
        sideCriterion.getItems().addAll(SideTypeProxy.values());
        sideCriterion.setConverter(new EnumStringConverter<SideTypeProxy>());
    }

    private void configureOrderStatusCriterion() {
        // Arrays.asList gives a fixed-size list, and the same list object is passed as both items
        // and selection.
        List<OrderStatusClientType> items = Arrays.asList(OrderStatusClientType.values());
        setOrderStatuses(items, items);
    }

    private void configureMarketCriterion() {
        // Same layout as the side choice box, with null first to mean any market.
        marketCriterion.getItems().add(0, null);
        marketCriterion.getItems().addAll(MarketTypeProxy.values());
        marketCriterion.setConverter(new EnumStringConverter<MarketTypeProxy>());
    }

    private void initColumns() {
        // Sets the table's column resize policy before any column is configured.
        ordersTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // Most columns below return the bean's own property, so their cells follow later changes.
        // Status, side, validity, order type, user and brokerage instead build a new value or
        // wrapper from the current data.
        orderDateColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(OrderHistoryBeanProxy value) {
                return value.orderTimestampProperty();
            }
        });
        // Shows day/month/year with a 24-hour time down to seconds.
        orderDateColumn.setCellFactory(new DateCellFactory<OrderHistoryBeanProxy>("dd/MM/yyyy HH:mm:ss"));

        orderNumberColumn.setCellValueFactory(new IntegerCellValueFactory<OrderHistoryBeanProxy>() {
            @Override
            protected ObservableIntegerValue getObservableValue(OrderHistoryBeanProxy value) {
                return value.orderNumberProperty();
            }
        });
        orderNumberColumn.setCellFactory(new PlainNumberCellFactory<OrderHistoryBeanProxy>(Pos.TOP_LEFT));

        accountNumberColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderHistoryBeanProxy value) {
                AccountIdProxy accountId = value.accountIdProperty().getValue();
                // With no account id on the bean, the factory returns null instead of a property.
                return accountId != null ? accountId.accountNumberProperty() : null;
            }
        });

        adviserCodeColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderHistoryBeanProxy value) {
                AdviserCodeIdProxy adviserCodeIdProxy = value.adviserCodeIdProperty().get();
                // Same null handling as the account column, for the adviser code.
                return adviserCodeIdProxy != null ? adviserCodeIdProxy.adviserCodeProperty() : null;
            }
        });

        orderStatusColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, OrderStatusClientType>() {
            @Override
            protected ObservableValue<OrderStatusClientType> getObservableValue(OrderHistoryBeanProxy value) {
                // Built once from the current values, so a later status change on the bean does
                // not reach this cell.
                OrderStatusTypeProxy orderStatus = value.orderStatusProperty().get();
                OrderStatusClientType retVal;
                // A closed order is split further by its completion. The lookup name joins the
                // two: a completion whose enum name is X becomes "CLOSED_X". A closed order
                // therefore needs a non-null completion, because name() is called on it.
                if (orderStatus == OrderStatusTypeProxy.CLOSED) {
                    retVal = OrderStatusClientType.fromName(orderStatus.name() + "_" +
                            value.orderCompletionProperty().get().name());
                } else {
                    // Any other status maps directly through fromType.
                    retVal = OrderStatusClientType.fromType(orderStatus);
                }
                // When no client type matches, the factory returns null instead of a property
                // holding null.
                return retVal == null ? null : new SimpleObjectProperty<>(retVal);
            }
        });
        sideColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, SideAndTransactionType>() {
            @Override
            protected ObservableValue<SideAndTransactionType> getObservableValue(OrderHistoryBeanProxy value) {
                // Combines side and transaction type into one value, so a single cell can show
                // both.
                return new SideAndTransactionTypeBinding(value.sideProperty(), value.transactionTypeProperty());
            }
        });
        sideColumn.setCellFactory(new SideAndTransactionTypeProxyCellFactory<OrderHistoryBeanProxy>());

        securityCodeColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, HasOrderLegs>() {
            @Override
            protected ObservableValue<HasOrderLegs> getObservableValue(OrderHistoryBeanProxy value) {
                // Converts the bean into the leg form that LegsCellFactory renders.
                return OrderLegsUtil.convert(value);
            }
        });
        securityCodeColumn.setCellFactory(new LegsCellFactory<OrderHistoryBeanProxy>());

        totalUnitsColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrderHistoryBeanProxy value) {
                return value.unitsProperty();
            }
        });
        totalUnitsColumn.setCellFactory(new BigDecimalCellFactory());

        limitPriceColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrderHistoryBeanProxy value) {
                return value.priceProperty();
            }
        });
        // Limit price uses the price cell factory; unit columns use the plain BigDecimal factory.
        limitPriceColumn.setCellFactory(BigDecimalCellFactory.<OrderHistoryBeanProxy>priceCellFactory());

        filledUnitsColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(OrderHistoryBeanProxy value) {
                return value.filledUnitsProperty();
            }
        });
        filledUnitsColumn.setCellFactory(new BigDecimalCellFactory());

        brokerageColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, ObservableList<OrderLegBrokerageBeanProxy>>() {
            @Override
            protected ObservableValue<ObservableList<OrderLegBrokerageBeanProxy>> getObservableValue(OrderHistoryBeanProxy value) {
                // The raw wrapper holds the list object read at this moment; if the bean later
                // replaces the list, this cell does not see it.
                return new ReadOnlyObjectWrapper(value.legBrokerageProperty().getValue());
            }
        });
        brokerageColumn.setCellFactory(new BrokerageLegsCellFactory<OrderHistoryBeanProxy>());
        // Sorting compares the rendered text from listToString, so order follows string
        // comparison, not the numeric value of the brokerage.
        brokerageColumn.setComparator(Comparator.comparing(BrokerageLegsCellFactory::listToString));

        userColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, String[]>() {
            @Override
            protected ObservableValue<String[]> getObservableValue(OrderHistoryBeanProxy value) {
                // The array has two entries when an IAM user name is present and one otherwise.
                // For example, username "u1" with IAM name "i1" gives {"u1","i1"}, and with no IAM
                // name it gives {"u1"}. The username always comes first.
                if (value.iamUserNameProperty() != null && value.iamUserNameProperty().get() != null) {
                    return new ReadOnlyObjectWrapper(new String[] {value.usernameProperty().getValue(), value.iamUserNameProperty().get()});
                } else {
                    return new ReadOnlyObjectWrapper(new String[] {value.usernameProperty().getValue()});
                }
            }
        });
        userColumn.setCellFactory(new UserCellFactory2<OrderHistoryBeanProxy>());

        tradeSlipsColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderHistoryBeanProxy value) {
                return value.tradeSlipNumbersStringProperty();
            }
        });

        backofficeOrderNoColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderHistoryBeanProxy value) {
                return value.backOfficeOrderNumbersStringProperty();
            }
        });

        validityColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, TimeValidityProxyAndExpiryDateCellFactory.Value>() {
            @Override
            protected ObservableValue<TimeValidityProxyAndExpiryDateCellFactory.Value> getObservableValue(OrderHistoryBeanProxy value) {
                // Time validity and expiry date are packed into one value because a single cell
                // factory renders both.
                TimeValidityProxyAndExpiryDateCellFactory.Value valueObject =
                        new TimeValidityProxyAndExpiryDateCellFactory.Value(value.timeValidityTypeProperty().get(), value.expiryDateProperty().getValue());
                return new SimpleObjectProperty<>(valueObject);
            }
        });
        validityColumn.setCellFactory(new TimeValidityProxyAndExpiryDateCellFactory<OrderHistoryBeanProxy>());

        clientReferenceColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderHistoryBeanProxy value) {
                return value.clientReferenceProperty();
            }
        });

        orderTypeColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, ClientOrderTypeProxyCellFactory.Value>() {
            @Override
            protected ObservableValue<ClientOrderTypeProxyCellFactory.Value> getObservableValue(OrderHistoryBeanProxy value) {
                // Order type is packed with the exchange market, so the cell factory has both when
                // it renders.
                ClientOrderTypeProxyCellFactory.Value v = new ClientOrderTypeProxyCellFactory.Value(value.exchangeMarketProperty().getValue(),
                        value.orderTypeProperty().getValue());
                return new SimpleObjectProperty<>(v);
            }
        });
        orderTypeColumn.setCellFactory(new ClientOrderTypeProxyCellFactory<OrderHistoryBeanProxy>());

        orderDestinationColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, OrderDestinationTypeProxy>() {
            @Override
            protected ObservableValue<OrderDestinationTypeProxy> getObservableValue(OrderHistoryBeanProxy value) {
                return value.orderDestinationProperty();
            }
        });
        orderDestinationColumn.setCellFactory(new OrderDestinationCellFactory<OrderHistoryBeanProxy>());

        exchangeMarketColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, ExchangeMarket>() {
            @Override
            protected ObservableValue<ExchangeMarket> getObservableValue(OrderHistoryBeanProxy value) {
                // Returns the live property, unlike the packed value above, so this column follows
                // changes on the bean.
                return value.exchangeMarketProperty();
            }
        });

        exchangeMarketColumn.setCellFactory(new ExchangeMarketCellFactory<OrderHistoryBeanProxy>());

        strategyColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, StrategyTypeProxy>() {
            @Override
            protected ObservableValue<StrategyTypeProxy> getObservableValue(OrderHistoryBeanProxy value) {
                return value.strategyTypeProperty();
            }
        });

        // The strategy column gets its own cell factory; the currency, settlement currency and
        // origin columns below use the default cells.
        strategyColumn.setCellFactory(new StrategyTypeCellFactory<OrderHistoryBeanProxy>());

        currencyColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderHistoryBeanProxy value) {
                return value.instrumentCurrencyCodeProperty();
            }
        });

        settlementCurrencyCodeColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderHistoryBeanProxy value) {
                return value.settlementCurrencyCodeProperty();
            }
        });

        originColumn.setCellValueFactory(new ObservableValueFactory<OrderHistoryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(OrderHistoryBeanProxy value) {
                return value.orderOriginProperty();
            }
        });

    }

    private void configureOrderEventsTable() {
        // Every selection change, including a change to no selection, passes the newly selected
        // row (possibly null) to the presenter. The clone button is then recalculated with the
        // same rule the constructor used.
        getOrdersTable().getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener) (observable, oldValue, newValue) -> {
                    getPresenter().onOrderSelected(getOrdersTable().getSelectionModel().getSelectedItem());
                    cloneButton.disableProperty().setValue(
                            ordersTable.getSelectionModel().getSelectedItem() == null ||
                                    getPresenter().notOrderEntryPermitted().get());
                }
        );
    }

    /**
     * Empties the audit table and disables it while events load; setOrderAuditEvents enables it
     * again. The Excel button is bound to the table being empty, so it is disabled during loading
     * as well.
     */
    public void showOrderAuditEventsLoading() {
        orderAuditEventsTable.getItems().clear();
        orderAuditEventsTable.setDisable(true);
    }

    /**
     * Meant to be called after showOrderAuditEventsLoading. setAll replaces the old rows rather
     * than adding to them.
     */
    public void setOrderAuditEvents(List<OrderAuditEventProxy> orderAuditEvents) {
        orderAuditEventsTable.setDisable(false);
        orderAuditEventsTable.getItems().setAll(orderAuditEvents);
    }

    /**
     * Applies a saved table layout from the widget context to the audit events table.
     */
    public void loadOrderAuditEventsTableSpec(WidgetContext widgetContext) {
        orderAuditEventsTable.loadFromTableSpec(widgetContext);
    }

    /**
     * The counterpart of loadOrderAuditEventsTableSpec; it returns the audit table's current
     * layout as a string map.
     */
    public Map<String, String> getOrderAuditEventsTableSpec() {
        return orderAuditEventsTable.getTableSpec();
    }

    protected void setOrderStatuses(List<OrderStatusClientType> items,
                                    List<OrderStatusClientType> selectedItems) {
        // Fills the status menu with the given items and marks the given selection, rendered
        // through STATUS_STRING_CONVERTER.
        orderStatusCriterion.setItems(items, selectedItems, true, STATUS_STRING_CONVERTER);
    }

    TableView<OrderHistoryBeanProxy> getOrdersTable() {
        return ordersTable;
    }

    @FXML
    public void onClearAction(ActionEvent event) {
        // The presenter clears the proxy criteria, and the bindings carry that to the controls.
        // The status menu is not bound to the proxy, so it is reset here separately.
        getPresenter().clearCriteria();
        orderStatusCriterion.reset();
    }

    @FXML
    public void onSearchAction(ActionEvent event) {
        // If the date range fails the MustBeInPast group, the method returns and no search runs.
        if (!dateRangeCriterion.validate(DateRange.MustBeInPast.class)) {
            return;
        }

        // Statuses are passed as an argument because they are not part of the criteria proxy.
        getPresenter().search(orderStatusCriterion.getSelectedItems());
    }

    @FXML
    public void onExportOrders(ActionEvent e) {
        getPresenter().exportOrders();
    }

    public void setAccountSearch(SuggestBoxSearchCategory<AccountProxy> accountSearch) {
        // Each setter replaces the box's searches with a list holding just the one category given.
        accountSuggestBox.setSearches(Arrays.asList(accountSearch));
    }

    public void setAdviserCodeSearch(SuggestBoxSearchCategory<AdviserCodeProxy> adviserCodeSearch) {
        adviserCodeSuggestBox.setSearches(Arrays.asList(adviserCodeSearch));
    }

    public void setInstrumentSearch(SuggestBoxSearchCategory<InstrumentSearchResultProxy> instrumentSearch) {
        instrumentSuggestBox.setSearches(Arrays.asList(instrumentSearch));
    }

    public void clearOrderAuditEvents() {
        // Unlike showOrderAuditEventsLoading, this leaves the table's enabled state unchanged.
        orderAuditEventsTable.getItems().clear();
    }

    @FXML
    public void handleCloneOrder(ActionEvent event) {
        // Sends the selected row to the presenter. The button is disabled while nothing is
        // selected, but this handler does not check for null itself.
        getPresenter().cloneOrder(ordersTable.getSelectionModel().getSelectedItem());
    }

    @FXML
    public void onGenerateOrderReport(ActionEvent actionEvent) {
        // Does the same as the context menu entry built in the constructor.
        getPresenter().generateOrderReport(ordersTable.getSelectionModel().getSelectedItem());
    }

    /**
     * These getters return columns whose cell value and cell factories were already set in
     * initColumns.
     */
    public TableColumn<OrderHistoryBeanProxy, SideAndTransactionType> getSideColumn() {
        return sideColumn;
    }

    public TableColumn<OrderHistoryBeanProxy, TimeValidityProxyAndExpiryDateCellFactory.Value> getValidityColumn() {
        return validityColumn;
    }

    public TableColumn<OrderHistoryBeanProxy, ClientOrderTypeProxyCellFactory.Value> getOrderTypeColumn() {
        return orderTypeColumn;
    }

    public TableColumn<OrderHistoryBeanProxy, ExchangeMarket> getExchangeMarketColumn() {
        return exchangeMarketColumn;
    }

    public TableColumn<OrderHistoryBeanProxy, HasOrderLegs> getSecurityCodeColumn() {
        return securityCodeColumn;
    }

    public TableColumn<OrderHistoryBeanProxy, OrderDestinationTypeProxy> getOrderDestinationColumn() {
        return orderDestinationColumn;
    }

    public TableColumn<OrderHistoryBeanProxy, String[]> getUserColumn() {
        return userColumn;
    }

    public TableColumn<OrderHistoryBeanProxy, ObservableList<OrderLegBrokerageBeanProxy>> getBrokerageColumn() {
        return brokerageColumn;
    }

    /**
     * Binds the button's disable state to the given value; calling this again swaps in the new
     * binding, because JavaFX bind replaces any earlier one.
     */
    void bindSearchButton(ObservableValue<Boolean> observableValue) {
        searchButton.disableProperty().bind(observableValue);
    }
}
