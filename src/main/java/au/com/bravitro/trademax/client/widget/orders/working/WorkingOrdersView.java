/*
 * Shows working orders in a tree table where each order row can hold child rows for its
 * market-order lines, along with filter controls, an action button bar, a context menu and page
 * buttons. The constructor builds the FXML controls, sets up every column, and chains table
 * selection into the `selected` property. That property then drives which buttons appear, their
 * disabled bindings and the context menu. Button and menu actions read the selected pair and
 * forward to the presenter. After construction, initWidgetContext restores the saved column layout
 * and filter choices. widgetContextWillSave writes the layout back under the same prefixed keys.
 */
package au.com.bravitro.trademax.client.widget.orders.working;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyObjectObservable;
import au.com.bravitro.trademax.client.orders.HasOrderLegs;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.orders.OrderLegBrokerage;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.TimeValidityAndExpiryDate;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.CompactDateCellFactory;
import au.com.bravitro.trademax.client.support.cell.OrderPriceCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.Pagination;
import au.com.bravitro.trademax.client.support.table.TreeTableViewSortUtil;
import au.com.bravitro.trademax.client.util.Comparators;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.common.cell.AccountCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.ClientOrderTypeCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.InstructionInfoCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.LegsCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.OrderLegBrokerageCellFactory;
import au.com.bravitro.trademax.client.widget.orders.ButtonMenuItemBinder;
import au.com.bravitro.trademax.client.widget.orders.InstructionInfoBinding;
import au.com.bravitro.trademax.client.widget.orders.MultiPropertyBinding;
import au.com.bravitro.trademax.client.widget.orders.OrderExchangeMarketCell;
import au.com.bravitro.trademax.client.widget.orders.OrderMarketType;
import au.com.bravitro.trademax.client.widget.orders.OrderPriceBinding;
import au.com.bravitro.trademax.client.widget.orders.OrderStatusBinding;
import au.com.bravitro.trademax.client.widget.orders.OrderStatusCellFactory;
import au.com.bravitro.trademax.client.widget.orders.OrderUnitsCellFactory;
import au.com.bravitro.trademax.client.widget.orders.RestingExchangeMarketsCellFactory;
import au.com.bravitro.trademax.client.widget.orders.RestingExchangeMarketsMarketOrderBinding;
import au.com.bravitro.trademax.client.widget.orders.SideAndTransactionTypeCellFactoryT;
import au.com.bravitro.trademax.client.widget.orders.TimeValidityAndExpiryDateCellFactory;
import au.com.bravitro.trademax.client.widget.orders.UnitsMultiLineData;
import au.com.bravitro.trademax.client.widget.orders.UnitsMultiLineDataBinding;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.shiro.SecurityUtils;

public class WorkingOrdersView extends AbstractFXView<WorkingOrdersPresenter> {

    /**
     * Suffixes joined to getWidgetContextPrefix() to name the layout entries kept in the widget
     * context, so the sort spec is stored under "orders-working-ColumnSort".
     */
    private static final String VISIBLE_KEY = "VisibleColumns";
    private static final String HIDDEN_KEY = "HiddenColumns";
    private static final String SORTING_KEY = "ColumnSort";
    private static final String ORDERING_KEY = "OrderSort";
    private static final String WIDTH_KEY = "ColumnWidth";

    @FXML
    private TreeTableView<WorkingOrdersPresenter.TreeNode> ordersTable;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, Number> orderColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, Order> accountColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, String> crossReferenceColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, BigDecimal> filledUnitsColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, BigDecimal> unfilledUnitsColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, BigDecimal> filledTodayColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, BigDecimal> inMarketUnitsColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, Set<ExchangeMarket>> restingExchangeMarketColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, Order> exchangeMarketColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, HasOrderLegs> instrumentColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, Order> infoColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, Order> orderStatusColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, ClientOrderTypeCellFactory.ExchangeMarketAndOrderType> orderTypeColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, TimeValidityAndExpiryDate> timeValidityColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, OrderPriceCellFactory.Price> priceColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, BigDecimal> averagePriceColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, Order.SideAndTransactionType> sideColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, UnitsMultiLineData> unitsColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, Date> orderTimestampColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, String> orderOriginColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, String> currencyCodeColumn;
    @FXML
    private TreeTableColumn<WorkingOrdersPresenter.TreeNode, String> settlementCurrencyCodeColumn;
    @FXML
    protected TreeTableColumn<WorkingOrdersPresenter.TreeNode, List<OrderLegBrokerage>> brokerageColumn;
    /**
     * Shown in both button sets, and also turned into an entry of both context-menu item lists.
     */
    @FXML
    private Button submitLineButton;
    @FXML
    private Button alterLineButton;
    @FXML
    private Button tickLineUpButton;
    @FXML
    private Button tickLineDownButton;
    @FXML
    private Button deleteLineButton;
    @FXML
    private Button newOrderButton;
    @FXML
    private Button newTMCOrderButton;
    @FXML
    private Button cloneOrderButton;
    @FXML
    private Button amendOrderButton;
    @FXML
    private Button tickOrderUpButton;
    @FXML
    private Button tickOrderDownButton;
    @FXML
    private Button cancelOrderButton;
    @FXML
    protected Button showOrderAuditEvents;
    /**
     * Its children are replaced on every selection change with either the line button set or the
     * order button set.
     */
    @FXML
    private HBox buttonBar;
    /**
     * Item 0 is null, meaning no side filter, and it shows as "B/S".
     */
    @FXML
    protected ChoiceBox<Order.SideType> sideChoice;
    @FXML
    protected ChoiceBox<OrderMarketType> marketChoice;
    @FXML
    protected CheckBox onlyMyOrdersCheckBox;
    @FXML
    protected TextField accountNumberCriterion;
    @FXML
    protected TextField instrumentIdCriterion;
    @FXML
    protected TextField adviserCodeCriterion;
    @FXML
    protected TextField crossReferenceCriterion;
    @FXML
    protected TextField orderNoCriterion;
    @FXML
    protected Pagination pagination;
    /**
     * The BooleanBindings in these eight fields are rebuilt on each selection change and kept so
     * they can be disposed before the next rebuild.
     */
    private BooleanBinding submitButtonDisabledBinding;
    private BooleanBinding cancelButtonDisabledBinding;
    private BooleanBinding marketLineButtonsDisabledBinding;
    private BooleanBinding marketLineTickButtonsDisabledBinding;
    private BooleanBinding orderButtonsDisabledBinding;
    private BooleanBinding orderTickButtonsDisabledBinding;
    private BooleanBinding cloneButtonDisabledBinding;
    private BooleanBinding showOrderAuditEventsDisabledBinding;
    /**
     * Passed to the info and status cell factories.
     */
    private final AppContext appContext;
    /**
     * The selected row's pair, or null when nothing is selected; the button bindings and the
     * context menu binding both observe it.
     */
    private final Property<WorkingOrdersPresenter.Pair> selected = new SimpleObjectProperty<>();
    private final SuggestBox<AccountProxy> accountSuggestBox;
    private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;
    /**
     * Null when the FXML supplies no adviserCodeCriterion field.
     */
    private final SuggestBox<AdviserCodeProxy> adviserSuggestBox;

    @Inject
    public WorkingOrdersView(final AppContext appContext) {
        this.appContext = appContext;
        // Builds the UI from FXML and injects the @FXML controls into this instance.
        initWidget(FXBinder.createAndBindUi(this));
        this.configureOrdersTable();
        this.configureTableSelection();
        this.configureTableContextMenu();
        this.bindButtonStateToTableSelection();
        this.configureSideChoice();
        this.configureMarketChoice();
        // account suggest box
        accountSuggestBox = new SuggestBoxBuilder(accountNumberCriterion)
                .minimumNumberOfCharacters(2).visibleSuggestions(15)
                .popupSuggestionsDisplay().preferredListViewWidth(700.0).buildDisplay().build();
        // instrument suggest box
        instrumentSuggestBox = new SuggestBoxBuilder(instrumentIdCriterion)
                .visibleSuggestions(15).popupSuggestionsDisplay().buildDisplay().build();

        // adviser suggest box
        if (adviserCodeCriterion != null) {
            // One typed character is enough to trigger adviser suggestions, against two for
            // accounts.
            adviserSuggestBox = new SuggestBoxBuilder(adviserCodeCriterion).minimumNumberOfCharacters(1)
                    .visibleSuggestions(15).popupSuggestionsDisplay().buildDisplay().build();
        } else {
            // Keeps the final field assigned when the adviser field is absent; the adviser
            // accessors below depend on this null.
            adviserSuggestBox = null;
        }

        // Runs last, after the pagination control has been injected.
        initPagination();
    }

    /**
     * Fills the side filter with a leading null entry followed by every SideType. Its converter
     * labels entries for display only; fromString throws if anything asks for the reverse
     * conversion.
     */
    protected void configureSideChoice() {
        // The null is inserted before the enum values so the "no filter" entry always comes first.
        this.sideChoice.getItems().add(0, null);
        this.sideChoice.getItems().addAll(Order.SideType.values());
        this.sideChoice.setConverter(new StringConverter<Order.SideType>() {

            @Override
            public String toString(final Order.SideType sideType) {
                if (sideType == null) {
                    // Label for the null entry, meaning both sides.
                    return "B/S";
                } else {
                    switch (sideType) {
                        case BUY:
                            return "B";
                        case SELL:
                            return "S";
                        default:
                            // Any other SideType constant gets an empty label.
                            return "";
                    }
                }
            }

            @Override
            public Order.SideType fromString(final String s) {
                throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * Same structure as configureSideChoice: a leading null entry for "All Markets", then every
     * OrderMarketType value, with display-only conversion.
     */
    protected void configureMarketChoice() {
        this.marketChoice.getItems().add(0, null);
        this.marketChoice.getItems().addAll(OrderMarketType.values());
        this.marketChoice.setConverter(new StringConverter<OrderMarketType>() {

            @Override
            public String toString(final OrderMarketType marketType) {
                if (marketType == null) {
                    return "All Markets";
                } else {
                    switch (marketType) {
                        case DOMESTIC:
                            return "Domestic";
                        case INTERNATIONAL:
                            return "International";
                        default:
                            // Any other OrderMarketType constant gets an empty label.
                            return "";
                    }
                }
            }

            @Override
            public OrderMarketType fromString(final String s) {
                throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * Every key this view reads or writes in the widget context starts with this prefix.
     */
    private String getWidgetContextPrefix() {
        return "orders-working-";
    }

    /**
     * Restores the table layout from prefixed user data in this sequence: hidden columns, column
     * order, sort, widths. Any key that is absent (null) leaves the FXML default for that aspect
     * untouched. It then binds the three filter controls, which restores their saved values and
     * from then on writes every change back to the same context.
     */
    public void initWidgetContext(final WidgetContext widgetContext) {
        final String contextPrefix = this.getWidgetContextPrefix();
        String hiddenSpec = widgetContext.getUserData(contextPrefix + HIDDEN_KEY);
        String sortingSpec = widgetContext.getUserData(contextPrefix + SORTING_KEY);
        String orderSpec = widgetContext.getUserData(contextPrefix + ORDERING_KEY);
        String widthSpec = widgetContext.getUserData(contextPrefix + WIDTH_KEY);
        if (hiddenSpec != null) {
            TreeTableViewSortUtil.setHiddenSpec(ordersTable, hiddenSpec);
        }
        if (orderSpec != null) {
            TreeTableViewSortUtil.setOrderSpec(ordersTable, orderSpec);
        }
        if (sortingSpec != null) {
            TreeTableViewSortUtil.setSortSpec(ordersTable, sortingSpec);
        }
        if (widthSpec != null) {
            TreeTableViewSortUtil.setWidthSpec(ordersTable, widthSpec);
        }
        this.bindSideChoiceToContext(widgetContext);
        this.bindMarketChoiceToContext(widgetContext);
        this.bindOnlyMyOrdersToContext(widgetContext);
    }

    /**
     * Routes the four pagination buttons to the page handlers, which forward to the presenter. The
     * presenter drives the buttons' disabled states and the description text through the
     * package-private property accessors further down.
     */
    private void initPagination() {
        pagination.firstPageButton.setOnAction(event -> {
            handleFirstPage(event);
        });
        pagination.previousPageButton.setOnAction(event -> {
            handlePreviousPage(event);
        });
        pagination.nextPageButton.setOnAction(event -> {
            handleNextPage(event);
        });
        pagination.lastPageButton.setOnAction(event -> {
            handleLastPage(event);
        });
    }

    /**
     * Captures the current visible, hidden, sort, order and width specs from the table and stores
     * each one under its prefixed key, ready for initWidgetContext to restore.
     */
    public void widgetContextWillSave(final WidgetContext widgetContext) {
        final String visibleSpec = TreeTableViewSortUtil.getVisibleSpec(ordersTable);
        final String hiddenSpec = TreeTableViewSortUtil.getHiddenSpec(ordersTable);
        final String sortingSpec = TreeTableViewSortUtil.getSortSpec(ordersTable);
        final String orderSpec = TreeTableViewSortUtil.getOrderSpec(ordersTable);
        final String widthSpec = TreeTableViewSortUtil.getWidthSpec(ordersTable);
        final String contextPrefix = this.getWidgetContextPrefix();
        widgetContext.setUserData(contextPrefix + VISIBLE_KEY, visibleSpec);
        widgetContext.setUserData(contextPrefix + HIDDEN_KEY, hiddenSpec);
        widgetContext.setUserData(contextPrefix + SORTING_KEY, sortingSpec);
        widgetContext.setUserData(contextPrefix + ORDERING_KEY, orderSpec);
        widgetContext.setUserData(contextPrefix + WIDTH_KEY, widthSpec);
    }

    /**
     * Restores the side filter from user data key "orders-working-side", then keeps that key in
     * sync with the choice box.
     */
    private void bindSideChoiceToContext(final WidgetContext widgetContext) {
        String contextPrefix = this.getWidgetContextPrefix();
        String sideChoiceKey = contextPrefix + "side";
        try {
            String side = widgetContext.getUserData(sideChoiceKey);
            // Enum.valueOf throws NullPointerException when nothing is stored and
            // IllegalArgumentException for an unknown name; the catch below handles both by
            // selecting null. A stored "SELL" selects SideType.SELL.
            Order.SideType sideType = Enum.valueOf(Order.SideType.class, side);
            sideChoice.setValue(sideType);
        } catch (Exception e) {
            sideChoice.setValue(null);
        }

        // Added only after the restore above, so restoring the value does not write it straight
        // back. Choosing the null entry removes the key rather than storing a value.
        sideChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selected) -> {
            if (selected != null) {
                widgetContext.setUserData(sideChoiceKey, selected.toString());
            } else {
                widgetContext.removeUserData(sideChoiceKey);
            }
        });
    }

    /**
     * Same pattern as bindSideChoiceToContext, using key "orders-working-market-type" for the
     * market filter.
     */
    protected void bindMarketChoiceToContext(final WidgetContext widgetContext) {
        String contextPrefix = this.getWidgetContextPrefix();
        String marketChoiceKey = contextPrefix + "market-type";
        try {
            String market = widgetContext.getUserData(marketChoiceKey);
            // A missing or unknown name throws here, and the catch falls back to "All Markets"
            // (null).
            OrderMarketType marketType = Enum.valueOf(OrderMarketType.class, market);
            marketChoice.setValue(marketType);
        } catch (Exception e) {
            marketChoice.setValue(null);
        }
        // Registered after the restore, so only user changes are written. Selecting null removes
        // the stored key.
        marketChoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<OrderMarketType>() {

            @Override
            public void changed(final ObservableValue<? extends OrderMarketType> observableValue,
                    final OrderMarketType oldValue,
                    final OrderMarketType selected) {
                if (selected != null) {
                    widgetContext.setUserData(marketChoiceKey, selected.toString());
                } else {
                    widgetContext.removeUserData(marketChoiceKey);
                }
            }
        });
    }

    /**
     * Persists the checkbox as a flag rather than as user data: the checkbox is ticked exactly
     * when the flag set contains "orders-working-only-my-orders".
     */
    private void bindOnlyMyOrdersToContext(final WidgetContext widgetContext) {
        String contextPrefix = this.getWidgetContextPrefix();
        String onlyMyOrdersKey = contextPrefix + "only-my-orders";
        // Restores the state before the listener exists, so restoring does not toggle the flag.
        onlyMyOrdersCheckBox.setSelected(widgetContext.getFlags().contains(onlyMyOrdersKey));
        onlyMyOrdersCheckBox.selectedProperty().addListener((observableValue, oldValue, selected) -> {
            if (selected) {
                widgetContext.setFlag(onlyMyOrdersKey);
            } else {
                widgetContext.removeFlag(onlyMyOrdersKey);
            }
        });
    }

    /**
     * Returns null when no row is selected.
     */
    WorkingOrdersPresenter.Pair getSelectedPair() {
        return selected.getValue();
    }

    /**
     * Expects a non-null selection. bindButtonState disables this button whenever the selection is
     * null.
     */
    public void handleShowOrderAuditEvents(final ActionEvent event) {
        WorkingOrdersPresenter.Pair selected = this.getSelectedPair();
        this.getPresenter().showOrderAuditEvents(selected.getOrder());
    }

    /**
     * Acts only when a market-order line is selected; on an order row the click does nothing.
     */
    public void handleAlterLine(final ActionEvent event) {
        WorkingOrdersPresenter.Pair selected = this.getSelectedPair();
        if (selected.isMarketOrder()) {
            this.getPresenter().instructionWorkingAlterOrderLine(selected.getMarketOrder());
        }
    }

    public void handleDeleteLine(final ActionEvent event) {
        WorkingOrdersPresenter.Pair selected = this.getSelectedPair();
        if (selected.isMarketOrder()) {
            this.getPresenter().instructionWorkingDeleteOrderLine(selected.getMarketOrder());
        }
    }

    /**
     * Passes the pair's order to the presenter whichever row kind is selected. Enablement comes
     * from submitButtonDisabledBinding, which requires unsubmitted units.
     */
    public void handleSubmitLine(final ActionEvent event) {
        this.getPresenter().instructionWorkingSubmitOrder(getSelectedPair().getOrder());
    }

    /**
     * Acts only for a selected market-order line. The tick buttons also need the line to have a
     * price before they are enabled.
     */
    public void handleTickLineDown(final ActionEvent event) {
        WorkingOrdersPresenter.Pair selected = this.getSelectedPair();
        if (selected.isMarketOrder()) {
            this.getPresenter().instructionWorkingTickDownOrderLine(selected.getMarketOrder());
        }
    }

    public void handleTickLineUp(final ActionEvent event) {
        WorkingOrdersPresenter.Pair selected = this.getSelectedPair();
        if (selected.isMarketOrder()) {
            this.getPresenter().instructionWorkingTickUpOrderLine(selected.getMarketOrder());
        }
    }

    /**
     * Acts only when an order row is selected; on a line row the click does nothing.
     */
    public void handleAmendOrder(final ActionEvent event) {
        WorkingOrdersPresenter.Pair selected = this.getSelectedPair();
        if (selected.isOrder()) {
            this.getPresenter().amendOrder(selected.getOrder());
        }
    }

    /**
     * Acts only for order rows. Its button is enabled only when the order has no lines on market.
     */
    public void handleCancelOrder(final ActionEvent event) {
        WorkingOrdersPresenter.Pair selected = this.getSelectedPair();
        if (selected.isOrder()) {
            this.getPresenter().cancelOrder(selected.getOrder());
        }
    }

    public void handleCloneOrder(final ActionEvent event) {
        WorkingOrdersPresenter.Pair selected = this.getSelectedPair();
        if (selected.isOrder()) {
            this.getPresenter().cloneOrder(selected.getOrder());
        }
    }

    /**
     * Needs no selection; the new order always uses the ADVISER_WORKING style.
     */
    public void handleNewOrder(final ActionEvent event) {
        this.getPresenter().newOrder(Order.OrderStyleType.ADVISER_WORKING);
    }

    public void handleNewTMCOrder(final ActionEvent event) {
        this.getPresenter().newTMCOrder(Order.OrderStyleType.ADVISER_WORKING);
    }

    /**
     * Acts only for order rows. The button needs the order to have a price before it is enabled.
     */
    public void handleTickOrderDown(final ActionEvent event) {
        WorkingOrdersPresenter.Pair selected = this.getSelectedPair();
        if (selected.isOrder()) {
            this.getPresenter().tickOrderDown(selected.getOrder());
        }
    }

    public void handleTickOrderUp(final ActionEvent event) {
        WorkingOrdersPresenter.Pair selected = this.getSelectedPair();
        if (selected.isOrder()) {
            this.getPresenter().tickOrderUp(selected.getOrder());
        }
    }

    /**
     * Rebuilds the button bindings every time the selection changes and runs once now for the
     * current value, which is null at construction.
     */
    private void bindButtonStateToTableSelection() {
        selected.addListener((observable, oldValue, newValue) -> {
            this.bindButtonState(newValue);
        });
        this.bindButtonState(selected.getValue());
        // Permission is checked once against the current Shiro subject at construction.
        // bindButtonState never touches these two buttons, so this state holds for the life of the
        // view.
        newOrderButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY));
        newTMCOrderButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY));
    }

    /**
     * Recomputes the button bar for a new selection in three phases. First it disposes the
     * previous bindings so they stop observing the old order. Next it picks the button set from
     * the row kind. Finally it either forces every selection-dependent button disabled (null
     * selection) or binds each one to the presenter's permission flag OR-ed with a rule binding.
     * The rules follow the constructor flags of ButtonDisabledBinding.
     */
    private void bindButtonState(final WorkingOrdersPresenter.Pair selected) {
        // dispose existing bindings (if any)
        if (this.marketLineButtonsDisabledBinding != null) {
            // Disposing removes the listeners this binding put on the previous order's properties.
            // Clearing the field lets the next call skip it.
            this.marketLineButtonsDisabledBinding.dispose();
            this.marketLineButtonsDisabledBinding = null;
        }
        if (this.marketLineTickButtonsDisabledBinding != null) {
            this.marketLineTickButtonsDisabledBinding.dispose();
            this.marketLineTickButtonsDisabledBinding = null;
        }
        if (this.submitButtonDisabledBinding != null) {
            this.submitButtonDisabledBinding.dispose();
            this.submitButtonDisabledBinding = null;
        }
        if (this.cancelButtonDisabledBinding != null) {
            this.cancelButtonDisabledBinding.dispose();
            this.cancelButtonDisabledBinding = null;
        }
        if (this.orderButtonsDisabledBinding != null) {
            this.orderButtonsDisabledBinding.dispose();
            this.orderButtonsDisabledBinding = null;
        }
        if (this.orderTickButtonsDisabledBinding != null) {
            this.orderTickButtonsDisabledBinding.dispose();
            this.orderTickButtonsDisabledBinding = null;
        }
        if (this.cloneButtonDisabledBinding != null) {
            this.cloneButtonDisabledBinding.dispose();
            this.cloneButtonDisabledBinding = null;
        }
        if (this.showOrderAuditEventsDisabledBinding != null) {
            this.showOrderAuditEventsDisabledBinding.dispose();
            this.showOrderAuditEventsDisabledBinding = null;
        }

        // decide on which button set to show
        if (selected != null && selected.isMarketOrder()) {
            // using orderline version buttons
            buttonBar.getChildren().setAll(
                    newOrderButton,
                    newTMCOrderButton,
                    submitLineButton,
                    alterLineButton,
                    tickLineUpButton,
                    tickLineDownButton,
                    deleteLineButton);
        } else {
            // using order version of buttons
            buttonBar.getChildren().setAll(
                    newOrderButton,
                    newTMCOrderButton,
                    submitLineButton,
                    amendOrderButton,
                    tickOrderUpButton,
                    tickOrderDownButton,
                    cancelOrderButton,
                    cloneOrderButton,
                    showOrderAuditEvents);
        }

        // enable & bind button states
        if (selected == null) {
            // unbind and disable buttons
            Iterable<BooleanProperty> toUnbind = Arrays.asList(
                    this.submitLineButton.disableProperty(),
                    this.alterLineButton.disableProperty(),
                    this.tickLineUpButton.disableProperty(),
                    this.tickLineDownButton.disableProperty(),
                    this.deleteLineButton.disableProperty(),
                    this.cloneOrderButton.disableProperty(),
                    this.amendOrderButton.disableProperty(),
                    this.tickOrderUpButton.disableProperty(),
                    this.tickOrderDownButton.disableProperty(),
                    this.cancelOrderButton.disableProperty(),
                    this.showOrderAuditEvents.disableProperty());
            // A bound JavaFX property cannot be set directly, so each disable property is unbound
            // before being set to true.
            for (BooleanProperty property : toUnbind) {
                property.unbind();
                property.set(true);
            }
        } else {
            // configure binding
            marketLineButtonsDisabledBinding = new ButtonDisabledBinding(selected,
                    false, // need not be order
                    true, // must be order line
                    false, // need not have units to submit
                    false, // may have market lines on market
                    true, // must be ready for instruction
                    false // need not have price
            );
            // Differs from the line binding above only in requiring a price. A line with no price
            // keeps tick up and tick down disabled while alter and delete stay usable.
            marketLineTickButtonsDisabledBinding = new ButtonDisabledBinding(selected,
                    false, // need not be order
                    true, // must be order line
                    false, // need not have units to submit
                    false, // may have market lines on market
                    true, // must be ready for instruction
                    true // must have price
            );
            // Enabled only when the order's units exceed its units in market. With 100 units and
            // 40 in market, the button is enabled; with 100 in market, it is disabled.
            submitButtonDisabledBinding = new ButtonDisabledBinding(selected,
                    false, // need not be order
                    false, // need not be order line
                    true, // must have units to submit
                    false, // may have market lines on market
                    true, // must be ready for instruction
                    false // need not have price
            );
            // Requires that no line in the order's market-order list is on market. This is the
            // only binding that observes that list.
            cancelButtonDisabledBinding = new ButtonDisabledBinding(selected,
                    true, // must be order
                    false, // need not be order line
                    false, // need not have units to submit
                    true, // must have no market lines on market
                    true, // must be ready for instruction
                    false // need not have price
            );
            // Shared by the amend button only. The tick buttons use the price-checked variant
            // below.
            orderButtonsDisabledBinding = new ButtonDisabledBinding(selected,
                    true, // must be order
                    false, // need not be order line
                    false, // need not have units to submit
                    false, // may have market lines on market
                    true, // must be ready for instruction
                    false // need not have price
            );
            // Same as orderButtonsDisabledBinding plus a non-null order price.
            orderTickButtonsDisabledBinding = new ButtonDisabledBinding(selected,
                    true, // must be order
                    false, // need not be order line
                    false, // need not have units to submit
                    false, // may have market lines on market
                    true, // must be ready for instruction
                    true // must have price
            );
            // The only requirement is that an order row, not a line row, is selected; readiness
            // and price are ignored.
            cloneButtonDisabledBinding = new ButtonDisabledBinding(selected,
                    true, // must be order
                    false, // need not be order line
                    false, // need not have units to submit
                    false, // may have market lines on market
                    false, // does not matter if ready for instruction
                    false // does not matter if it has price
            );
            // Same rules as cloning: enabled for any order row.
            showOrderAuditEventsDisabledBinding = new ButtonDisabledBinding(selected,
                    true, // must be order
                    false, // need not be order line
                    false, // need not have units to submit
                    false, // may have market lines on market
                    false, // does not matter if ready for instruction
                    false // does not matter if it has price
            );

            // bind to actual button disables
            submitLineButton.disableProperty().bind(
                    Bindings.or(getPresenter().notOrderEntryPermitted(), submitButtonDisabledBinding));
            // Alter and delete share one binding, and tick up and tick down share another; a
            // BooleanBinding can back several bound properties.
            alterLineButton.disableProperty().bind(
                    Bindings.or(getPresenter().notOrderEntryPermitted(), marketLineButtonsDisabledBinding));
            tickLineUpButton.disableProperty().bind(
                    Bindings.or(getPresenter().notOrderEntryPermitted(), marketLineTickButtonsDisabledBinding));
            tickLineDownButton.disableProperty().bind(
                    Bindings.or(getPresenter().notOrderEntryPermitted(), marketLineTickButtonsDisabledBinding));
            deleteLineButton.disableProperty().bind(
                    Bindings.or(getPresenter().notOrderEntryPermitted(), marketLineButtonsDisabledBinding));
            cloneOrderButton.disableProperty().bind(
                    Bindings.or(getPresenter().notOrderEntryPermitted(), cloneButtonDisabledBinding));
            amendOrderButton.disableProperty().bind(
                    Bindings.or(getPresenter().notOrderEntryPermitted(), orderButtonsDisabledBinding));
            tickOrderUpButton.disableProperty().bind(
                    Bindings.or(getPresenter().notOrderEntryPermitted(), orderTickButtonsDisabledBinding));
            tickOrderDownButton.disableProperty().bind(
                    Bindings.or(getPresenter().notOrderEntryPermitted(), orderTickButtonsDisabledBinding));
            cancelOrderButton.disableProperty().bind(
                    Bindings.or(getPresenter().notOrderEntryPermitted(), cancelButtonDisabledBinding));
            showOrderAuditEvents.disableProperty().bind(
                    Bindings.or(getPresenter().notOrderEntryPermitted(), showOrderAuditEventsDisabledBinding));
        }
    }

    /**
     * Null means no side filter is chosen.
     */
    public ReadOnlyProperty<Order.SideType> sideProperty() {
        return this.sideChoice.getSelectionModel().selectedItemProperty();
    }

    /**
     * Null means all markets.
     */
    public ReadOnlyProperty<OrderMarketType> marketTypeProperty() {
        return this.marketChoice.getSelectionModel().selectedItemProperty();
    }

    /**
     * Replaces the suggest box's search categories with this single one.
     */
    public void setAccountSearch(SuggestBoxSearchCategory<AccountProxy> accountSearch) {
        accountSuggestBox.setSearches(Arrays.asList(accountSearch));
    }

    public void setInstrumentSearch(SuggestBoxSearchCategory<InstrumentSearchResultProxy> instrumentSearch) {
        instrumentSuggestBox.setSearches(Arrays.asList(instrumentSearch));
    }

    /**
     * Works only when the FXML supplied adviserCodeCriterion; otherwise adviserSuggestBox is null.
     */
    public void setAdviserSearch(SuggestBoxSearchCategory<AdviserCodeProxy> adviserSearch) {
        adviserSuggestBox.setSearches(Arrays.asList(adviserSearch));
    }

    /**
     * Changes only when a suggestion is picked, not on each keystroke.
     */
    public ReadOnlyObjectProperty<AccountProxy> accountFilterProperty() {
        return accountSuggestBox.selectedObjectProperty();
    }

    public ReadOnlyObjectProperty<InstrumentSearchResultProxy> instrumentCriterionProperty() {
        return instrumentSuggestBox.selectedObjectProperty();
    }

    public BooleanProperty onlyMyOrdersFlagProperty() {
        return onlyMyOrdersCheckBox.selectedProperty();
    }

    /**
     * Returns null when the view has no adviser field, so callers must check before binding to it.
     */
    public ObjectProperty<AdviserCodeProxy> adviserCriterionProperty() {
        return adviserSuggestBox != null ? adviserSuggestBox.selectedObjectProperty() : null;
    }

    /**
     * Exposes the raw text, so every keystroke changes the value.
     */
    public ReadOnlyStringProperty crossReferenceCriterionProperty() {
        return crossReferenceCriterion.textProperty();
    }

    public ReadOnlyStringProperty orderNoCriterionProperty() {
        return orderNoCriterion.textProperty();
    }

    /**
     * Converts the tree selection into the Pair held in `selected`. A non-null tree item must have
     * a non-null node value here.
     */
    private void configureTableSelection() {
        ordersTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            selected.setValue(newValue != null ? newValue.getValue().getPair() : null);
        });
    }

    /**
     * The table's context menu follows the binding, so it is rebuilt whenever the selection
     * changes or one of the tracked order properties changes.
     */
    private void configureTableContextMenu() {
        ordersTable.contextMenuProperty().bind(new WorkingOrderContextMenuBinding());
    }

    /**
     * Stores an OrderLite comparator in the column's properties map under "order-lite-comparator".
     * Code holding the column can then sort OrderLite records by the same field the column shows;
     * this view only stores it.
     */
    private void setOrderComparator(final TreeTableColumn<?, ?> tableColumn, final Comparator<OrderLite> comparator) {
        tableColumn.getProperties().put("order-lite-comparator", comparator);
    }

    /**
     * Registers a second selection listener that reports the selected row's order to the
     * presenter. It checks the item, the node and the pair for null at each level, and passes null
     * when any of them is missing.
     */
    private void configureOrdersTableEvent() {
        this.getOrdersTable().getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
            Order order = null;
            TreeItem<WorkingOrdersPresenter.TreeNode> selectedItem = this.ordersTable.getSelectionModel().getSelectedItem();
            if (selectedItem != null) {
                WorkingOrdersPresenter.TreeNode treeNode = selectedItem.getValue();
                if (treeNode != null) {
                    WorkingOrdersPresenter.Pair pair = treeNode.getPair();
                    if (pair != null) {
                        order = pair.getOrder();
                    }
                }
            }
            this.getPresenter().onSelectedOrderChanged(order);
        });
    }

    /**
     * Configures each column in the same way: a cell value factory split by row kind, a cell
     * renderer, a comparator for sorting the tree in place, header alignment and an OrderLite
     * comparator. A column that supplies only an order function shows empty cells on line rows,
     * because the factory returns null there.
     */
    private void configureOrdersTable() {
        // Registered before configureTableSelection adds its own listener to the same selection
        // property.
        this.configureOrdersTableEvent();

        // order
        orderColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<Number>()
                .order(o -> new SimpleIntegerProperty(o.getId())).build());
        // Raw Callback cast: the shared numeric cell factory's generic type does not match this
        // column's Number type, and the raw type skips the compile-time check.
        orderColumn.setCellFactory((Callback) new PlainNumberCellFactory.Tree());
        // Sorts by the int value of the id.
        orderColumn.setComparator(Comparators.compInt(Number::intValue));
        Styles.alignHeaderLeft(orderColumn);
        // The OrderLite comparator keys on the same id that the cell shows.
        this.setOrderComparator(orderColumn, Comparators.comp(OrderLite::getId));

        // account
        accountColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<Order>()
                .order(ReadOnlyObjectObservable::new)
                .build());
        accountColumn.setCellFactory(new AccountCellFactory.Tree<>());
        // Sorts on the value of the order's account number property.
        accountColumn.setComparator(Comparators.compObs(Order::accountNumberProperty));
        Styles.alignHeaderLeft(accountColumn);
        this.setOrderComparator(accountColumn, Comparators.comp(OrderLite::getAccountNumber));

        // cross reference
        crossReferenceColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<String>()
                .order(Order::clientReferenceProperty)
                .marketOrder(MarketOrder::clientReferenceProperty)
                .build());
        // Nulls sort after every non-null value when ascending; for example "B", null, "A" sorts
        // as "A", "B", null. The later columns reuse this same comparator shape.
        crossReferenceColumn.setComparator((s1, s2) -> {
            if (s1 == null && s2 != null) {
                return 1;
            } else if (s1 != null && s2 == null) {
                return -1;
            } else if (s1 != null && s2 != null) {
                return s1.compareTo(s2);
            } else {
                return 0;
            }
        });
        Styles.alignHeaderLeft(crossReferenceColumn);
        this.setOrderComparator(crossReferenceColumn, Comparators.comp(OrderLite::getClientReference));

        // filled units
        filledUnitsColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<BigDecimal>()
                .order(Order::filledUnitsProperty)
                .marketOrder(MarketOrder::filledUnitsProperty)
                .build());
        filledUnitsColumn.setCellFactory((Callback) new BigDecimalCellFactory.Tree());
        // Nulls-last comparator, as for the cross-reference column.
        filledUnitsColumn.setComparator((s1, s2) -> {
            if (s1 == null && s2 != null) {
                return 1;
            } else if (s1 != null && s2 == null) {
                return -1;
            } else if (s1 != null && s2 != null) {
                return s1.compareTo(s2);
            } else {
                return 0;
            }
        });
        Styles.alignHeaderRight(filledUnitsColumn);
        this.setOrderComparator(filledUnitsColumn, Comparators.comp(OrderLite::getFilledUnits));

        // unfilled units
        unfilledUnitsColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<BigDecimal>()
                .order(Order::unfilledUnitsProperty)
                .marketOrder(MarketOrder::unfilledUnitsProperty)
                .build());
        unfilledUnitsColumn.setCellFactory((Callback) new BigDecimalCellFactory.Tree());
        // Nulls-last, as above.
        unfilledUnitsColumn.setComparator((s1, s2) -> {
            if (s1 == null && s2 != null) {
                return 1;
            } else if (s1 != null && s2 == null) {
                return -1;
            } else if (s1 != null && s2 != null) {
                return s1.compareTo(s2);
            } else {
                return 0;
            }
        });
        Styles.alignHeaderRight(unfilledUnitsColumn);
        this.setOrderComparator(unfilledUnitsColumn, Comparators.comp(OrderLite::getUnfilledUnits));

        // filled today
        filledTodayColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<BigDecimal>()
                .order(Order::filledTodayProperty)
                .marketOrder(MarketOrder::filledTodayProperty)
                .build());
        filledTodayColumn.setCellFactory((Callback) new BigDecimalCellFactory.Tree());
        // Nulls-last, as above.
        filledTodayColumn.setComparator((s1, s2) -> {
            if (s1 == null && s2 != null) {
                return 1;
            } else if (s1 != null && s2 == null) {
                return -1;
            } else if (s1 != null && s2 != null) {
                return s1.compareTo(s2);
            } else {
                return 0;
            }
        });
        this.setOrderComparator(filledTodayColumn, Comparators.comp(OrderLite::getFilledToday));

        // in market units
        inMarketUnitsColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<BigDecimal>()
                .order(Order::unitsInMarketProperty)
                .marketOrder(MarketOrder::leavesQuantityProperty)
                .build());
        inMarketUnitsColumn.setCellFactory((Callback) new BigDecimalCellFactory.Tree());
        // Nulls-last, as above.
        inMarketUnitsColumn.setComparator((s1, s2) -> {
            if (s1 == null && s2 != null) {
                return 1;
            } else if (s1 != null && s2 == null) {
                return -1;
            } else if (s1 != null && s2 != null) {
                return s1.compareTo(s2);
            } else {
                return 0;
            }
        });
        Styles.alignHeaderRight(inMarketUnitsColumn);
        this.setOrderComparator(inMarketUnitsColumn, Comparators.comp(OrderLite::getUnitsInMarket));

        // resting exchange market
        restingExchangeMarketColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<Set<ExchangeMarket>>()
                .marketOrder(RestingExchangeMarketsMarketOrderBinding::new)
                .build());
        restingExchangeMarketColumn.setCellFactory(new RestingExchangeMarketsCellFactory.Tree<>());
        Styles.alignHeaderLeft(restingExchangeMarketColumn);
        restingExchangeMarketColumn.setSortable(false);

        // exchange market
        exchangeMarketColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<Order>()
                .order(order -> new MultiPropertyBinding<>(order,
                        order.exchangeMarketProperty(),
                        order.destinationProperty()))
                .marketOrder(marketOrder -> new MultiPropertyBinding<>(marketOrder.getOrder(),
                        marketOrder.exchangeMarketProperty(),
                        marketOrder.orderDestinationProperty()))
                .build());
        exchangeMarketColumn.setCellFactory(column -> new OrderExchangeMarketCell.Tree<>());
        // Sorting reads exchangeMarketProperty of the Order cell value; for line rows that is the
        // parent order.
        exchangeMarketColumn.setComparator(Comparators.compObs(Order::exchangeMarketProperty));
        Styles.alignHeaderLeft(exchangeMarketColumn);
        this.setOrderComparator(exchangeMarketColumn, Comparators.comp(OrderLite::getExchangeMarket));

        // instrument/legs
        instrumentColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<HasOrderLegs>()
                .order(ReadOnlyObjectWrapper::new)
                .build());
        instrumentColumn.setCellFactory(new LegsCellFactory.Tree<>());
        // The tree comparator and the OrderLite comparator both key on the security code.
        instrumentColumn.setComparator(Comparators.comp(HasOrderLegs::getSecurityCode));
        Styles.alignHeaderLeft(instrumentColumn);
        this.setOrderComparator(instrumentColumn, Comparators.comp(HasOrderLegs::getSecurityCode));

        // info
        infoColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<Order>()
                .order(InstructionInfoBinding::new)
                .build());
        // The false flag is passed to the info cell factory as given.
        infoColumn.setCellFactory(new InstructionInfoCellFactory.Tree<>(appContext, false));
        Styles.alignHeaderLeft(infoColumn);
        infoColumn.setSortable(false);

        // order status
        orderStatusColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<Order>()
                .order(OrderStatusBinding::new)
                .build());
        orderStatusColumn.setCellFactory(new OrderStatusCellFactory.Tree<>(appContext));
        // Sorts by the order's status type.
        orderStatusColumn.setComparator(Comparators.compObs(Order::orderStatusTypeProperty));
        Styles.alignHeaderLeft(orderStatusColumn);
        this.setOrderComparator(orderStatusColumn, Comparators.comp(OrderLite::getOrderStatusType));

        // order type
        orderTypeColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<ClientOrderTypeCellFactory.ExchangeMarketAndOrderType>()
                .order(ClientOrderTypeBinding::new)
                .marketOrder(ClientOrderTypeBinding::new)
                .build());
        orderTypeColumn.setCellFactory(new ClientOrderTypeCellFactory.Tree<>());
        // Sorts only by the current order type and ignores any pending type.
        orderTypeColumn.setComparator(Comparators.comp(ClientOrderTypeCellFactory.ExchangeMarketAndOrderType::getOrderType));
        Styles.alignHeaderLeft(orderTypeColumn);
        this.setOrderComparator(orderTypeColumn, Comparators.comp(OrderLite::getOrderType));

        // time validity
        timeValidityColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<TimeValidityAndExpiryDate>()
                .order(Order::timeValidityAndExpiryDateProperty)
                .marketOrder(MarketOrder::timeValidityAndExpiryDateProperty)
                .build());
        timeValidityColumn.setCellFactory(new TimeValidityAndExpiryDateCellFactory.Tree<>());
        timeValidityColumn.setComparator(Comparators.compObs(TimeValidityAndExpiryDate::timeValidityTypeProperty));
        Styles.alignHeaderLeft(timeValidityColumn);
        this.setOrderComparator(timeValidityColumn, Comparators.comp(OrderLite::getTimeValidityType));

        // price
        priceColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<OrderPriceCellFactory.Price>()
                .order(OrderPriceBinding::new)
                .marketOrder(MarketOrderPriceBinding::new)
                .build());
        priceColumn.setCellFactory((Callback) new OrderPriceCellFactory.Tree());
        // Sorts by the Price value's price field.
        priceColumn.setComparator(Comparators.comp(OrderPriceCellFactory.Price::getPrice));
        Styles.alignHeaderRight(priceColumn);
        this.setOrderComparator(priceColumn, Comparators.comp(OrderLite::getPrice));

        // average price
        averagePriceColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<BigDecimal>()
                .order(Order::averagePriceProperty)
                .marketOrder(MarketOrder::averagePriceProperty)
                .build());
        // The #.## pattern keeps at most two fraction digits and drops trailing zeros, so 12.3456
        // shows as 12.35 and 12.50 as 12.5.
        averagePriceColumn.setCellFactory((Callback) new BigDecimalCellFactory.Tree(new DecimalFormat("#.##")));
        // Nulls-last, as above.
        averagePriceColumn.setComparator((s1, s2) -> {
            if (s1 == null && s2 != null) {
                return 1;
            } else if (s1 != null && s2 == null) {
                return -1;
            } else if (s1 != null && s2 != null) {
                return s1.compareTo(s2);
            } else {
                return 0;
            }
        });
        Styles.alignHeaderRight(averagePriceColumn);
        this.setOrderComparator(averagePriceColumn, Comparators.comp(OrderLite::getAveragePrice));

        // side
        sideColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<Order.SideAndTransactionType>()
                .order(Order::sideAndTransactionTypeProperty)
                .marketOrder(MarketOrder::sideAndTransactionTypeProperty)
                .build());
        sideColumn.setCellFactory(new SideAndTransactionTypeCellFactoryT<>());
        // Sorts by the order side and ignores the transaction type.
        sideColumn.setComparator(Comparators.compObs(Order.SideAndTransactionType::orderSideProperty));
        Styles.alignHeaderLeft(sideColumn);
        this.setOrderComparator(sideColumn, Comparators.comp(OrderLite::getOrderSide));

        // units
        unitsColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<UnitsMultiLineData>()
                .order(order -> new UnitsMultiLineDataBinding(order.unitsProperty(),
                        order.displayedUnitsProperty(), order.undisclosedProperty(),
                        order.pendingUnitsProperty(),
                        order.pendingDisplayedUnitsProperty(), order.pendingUndisclosedProperty()))
                .marketOrder(marketOrder -> new UnitsMultiLineDataBinding(marketOrder.unitsProperty(),
                        marketOrder.displayedUnitsProperty(), marketOrder.undisclosedProperty(),
                        marketOrder.pendingUnitsProperty(),
                        marketOrder.pendingDisplayedUnitsProperty(), marketOrder.pendingUndisclosedProperty()))
                .build());
        unitsColumn.setCellFactory(new OrderUnitsCellFactory.Tree<>());
        // Sorts by the current units only.
        unitsColumn.setComparator(Comparators.comp(UnitsMultiLineData::getUnits));
        Styles.alignHeaderRight(unitsColumn);
        this.setOrderComparator(unitsColumn, Comparators.comp(OrderLite::getUnits));

        // order timestamp
        orderTimestampColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<Date>()
                .order(Order::orderTimestampProperty)
                .build());
        // Gives the cell factory a full date-time pattern and a time-only pattern; the factory
        // decides which one applies.
        orderTimestampColumn.setCellFactory((Callback) new CompactDateCellFactory.Tree("dd/MM/yy HH:mm", "HH:mm"));
        // Nulls-last, as above.
        orderTimestampColumn.setComparator((s1, s2) -> {
            if (s1 == null && s2 != null) {
                return 1;
            } else if (s1 != null && s2 == null) {
                return -1;
            } else if (s1 != null && s2 != null) {
                return s1.compareTo(s2);
            } else {
                return 0;
            }
        });
        Styles.alignHeaderLeft(orderTimestampColumn);
        this.setOrderComparator(orderTimestampColumn, Comparators.comp(OrderLite::getOrderTimestamp));

        // currency code
        currencyCodeColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<String>()
                .order(Order::currencyCodeProperty)
                .build());
        // Nulls-last, as above.
        currencyCodeColumn.setComparator((s1, s2) -> {
            if (s1 == null && s2 != null) {
                return 1;
            } else if (s1 != null && s2 == null) {
                return -1;
            } else if (s1 != null && s2 != null) {
                return s1.compareTo(s2);
            } else {
                return 0;
            }
        });
        Styles.alignHeaderLeft(currencyCodeColumn);
        this.setOrderComparator(currencyCodeColumn, Comparators.comp(OrderLite::getCurrencyCode));

        // settlement currency code
        settlementCurrencyCodeColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<String>()
                .order(Order::settlementCurrencyCodeProperty)
                .build());
        // Nulls-last, as above.
        settlementCurrencyCodeColumn.setComparator((s1, s2) -> {
            if (s1 == null && s2 != null) {
                return 1;
            } else if (s1 != null && s2 == null) {
                return -1;
            } else if (s1 != null && s2 != null) {
                return s1.compareTo(s2);
            } else {
                return 0;
            }
        });
        Styles.alignHeaderLeft(settlementCurrencyCodeColumn);
        this.setOrderComparator(settlementCurrencyCodeColumn, Comparators.comp(OrderLite::getSettlementCurrencyCode));

        // brokerage
        brokerageColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<List<OrderLegBrokerage>>()
                .order(o -> new ReadOnlyObjectWrapper<>(o.getLegs().stream().map(OrderLeg::getBrokerage).collect(
                        Collectors.toList())))
                .build());
        brokerageColumn.setCellFactory(new OrderLegBrokerageCellFactory.Tree<>());
        // Sorts by the text form of the brokerage list, so the ordering is lexicographic on the
        // rendered strings.
        brokerageColumn.setComparator(Comparator.comparing(OrderLegBrokerageCellFactory::listToString));
        // Rebuilds the brokerage list from the OrderLite legs and compares the text forms,
        // matching the column comparator above.
        this.setOrderComparator(brokerageColumn, (o1, o2) -> {
            List<OrderLegBrokerage> brokerage1 = o1.getLegs().stream().map(OrderLeg::getBrokerage).collect(
                    Collectors.toList());
            List<OrderLegBrokerage> brokerage2 = o2.getLegs().stream().map(OrderLeg::getBrokerage).collect(
                    Collectors.toList());
            return OrderLegBrokerageCellFactory.listToString(brokerage1)
                    .compareTo(OrderLegBrokerageCellFactory.listToString(brokerage2));
        });

        // order origin
        orderOriginColumn.setCellValueFactory(new CombinedCellValueFactory.Builder<String>()
                .order(Order::orderOriginProperty)
                .marketOrder(MarketOrder::orderOriginProperty)
                .build());
        // Nulls-last, as above.
        orderOriginColumn.setComparator((s1, s2) -> {
            if (s1 == null && s2 != null) {
                return 1;
            } else if (s1 != null && s2 == null) {
                return -1;
            } else if (s1 != null && s2 != null) {
                return s1.compareTo(s2);
            } else {
                return 0;
            }
        });
        Styles.alignHeaderLeft(orderOriginColumn);
        this.setOrderComparator(orderOriginColumn, Comparators.comp(OrderLite::getOrderOrigin));
    }

    /**
     * Used inside this view, including by configureOrdersTableEvent.
     */
    public TreeTableView<WorkingOrdersPresenter.TreeNode> getOrdersTable() {
        return ordersTable;
    }

    /**
     * These page-button disabled properties and the description text are returned for the
     * presenter to set or bind.
     */
    BooleanProperty firstPageDisabledProperty() {
        return pagination.firstPageButton.disableProperty();
    }

    BooleanProperty previousPageDisabledProperty() {
        return pagination.previousPageButton.disableProperty();
    }

    BooleanProperty nextPageDisabledProperty() {
        return pagination.nextPageButton.disableProperty();
    }

    BooleanProperty lastPageDisabledProperty() {
        return pagination.lastPageButton.disableProperty();
    }

    StringProperty pageDescriptionProperty() {
        return pagination.pageDescription.textProperty();
    }

    /**
     * The page handlers have no state of their own; paging is held by the presenter.
     */
    public void handleFirstPage(ActionEvent e) {
        this.getPresenter().firstPage();
    }

    public void handlePreviousPage(ActionEvent e) {
        this.getPresenter().previousPage();
    }

    public void handleNextPage(ActionEvent e) {
        this.getPresenter().nextPage();
    }

    public void handleLastPage(ActionEvent e) {
        this.getPresenter().lastPage();
    }

    /**
     * Evaluates to true, meaning disabled, when the fixed Pair breaks any enabled rule. It
     * observes only the order or line properties that the enabled rules read, so unrelated changes
     * do not recompute it. One instance is built for each selection and disposed when the
     * selection moves on.
     */
    private static class ButtonDisabledBinding extends BooleanBinding {

        private final WorkingOrdersPresenter.Pair selected;
        private final boolean mustBeOrder;
        private final boolean mustBeMarketLine;
        private final boolean mustHaveMoreUnitsToSubmit;
        private final boolean mustHaveNoMarketLines;
        private final boolean mustBeReadyForInstruction;
        private final boolean mustHavePrice;
        private final ObservableBooleanValue readyForInstructionProperty;
        private final ObservableValue<BigDecimal> orderUnitsProperty;
        private final ObservableValue<BigDecimal> orderUnitsInMarketProperty;
        private final ObservableList<MarketOrder> marketOrdersProperty;
        private final ObservableValue<BigDecimal> priceProperty;

        private ButtonDisabledBinding(final WorkingOrdersPresenter.Pair selected,
                final boolean mustBeOrder,
                final boolean mustBeMarketLine,
                final boolean mustHaveMoreUnitsToSubmit,
                final boolean mustHaveNoMarketLines,
                final boolean mustBeReadyForInstruction,
                final boolean mustHavePrice) {
            this.selected = selected;
            this.mustBeOrder = mustBeOrder;
            this.mustBeMarketLine = mustBeMarketLine;
            this.mustHaveMoreUnitsToSubmit = mustHaveMoreUnitsToSubmit;
            this.mustHaveNoMarketLines = mustHaveNoMarketLines;
            this.mustBeReadyForInstruction = mustBeReadyForInstruction;
            this.mustHavePrice = mustHavePrice;
            // Rules that read order properties require getOrder() to be non-null. Every rule in
            // bindButtonState reads order properties only after a selection exists.
            Order order = selected.getOrder();
            MarketOrder marketOrder = selected.getMarketOrder();
            // Observes both the units and the units-in-market values, so submit enablement
            // recomputes when either one changes.
            if (mustHaveMoreUnitsToSubmit) {
                this.orderUnitsProperty = order.unitsProperty();
                this.orderUnitsInMarketProperty = order.unitsInMarketProperty();
                bind(orderUnitsProperty, orderUnitsInMarketProperty);
            } else {
                orderUnitsProperty = null;
                orderUnitsInMarketProperty = null;
            }
            // Observes the list itself, so the result is recomputed when lines are added, removed
            // or replaced.
            if (mustHaveNoMarketLines) {
                this.marketOrdersProperty = order.marketOrdersProperty();
                bind(marketOrdersProperty);
            } else {
                this.marketOrdersProperty = null;
            }
            // Every binding built in bindButtonState either observes readiness here or has the
            // readiness rule turned off.
            if (mustBeReadyForInstruction) {
                this.readyForInstructionProperty = order.readyForInstructionProperty();
                bind(readyForInstructionProperty);
            } else {
                this.readyForInstructionProperty = null;
            }
            // Price comes from the order when an order is required, and from the line when a line
            // is required and selected. Otherwise nothing is observed. That case is reachable only
            // when a line is required but not selected, and computeValue then returns true before
            // reaching the price rule.
            if (mustHavePrice) {
                if (this.mustBeOrder) {
                    this.priceProperty = order.priceProperty();
                    bind(order.priceProperty());
                } else if (this.mustBeMarketLine && selected.isMarketOrder()) {
                    this.priceProperty = marketOrder.priceProperty();
                    bind(marketOrder.priceProperty());
                } else {
                    priceProperty = null;
                }
            } else {
                priceProperty = null;
            }
        }

        /**
         * Removes this binding's listeners from each property it observed, so a discarded binding
         * stops reacting to the old order.
         */
        @Override
        public void dispose() {
            if (orderUnitsInMarketProperty != null) {
                unbind(orderUnitsInMarketProperty);
            }
            if (orderUnitsProperty != null) {
                unbind(orderUnitsProperty);
            }
            if (marketOrdersProperty != null) {
                unbind(marketOrdersProperty);
            }
            if (readyForInstructionProperty != null) {
                unbind(readyForInstructionProperty);
            }
            if (priceProperty != null) {
                unbind(priceProperty);
            }
        }

        /**
         * Applies the rules in a fixed order and returns true at the first one that fails; false
         * means enabled. For example, the order tick binding on a ready order with a null price
         * passes the order and readiness checks, then returns true at the price check.
         */
        @Override
        protected boolean computeValue() {
            boolean isMarketOrder = this.selected.isMarketOrder();
            // An order-only action is disabled on a line row.
            if (this.mustBeOrder && isMarketOrder) {
                return true;
            }
            // A line-only action is disabled on an order row.
            if (this.mustBeMarketLine && !isMarketOrder) {
                return true;
            }
            if (this.mustBeReadyForInstruction && !readyForInstructionProperty.get()) {
                return true;
            }
            if (this.mustHaveMoreUnitsToSubmit) {
                // With units 100 and 60 in market, compareTo gives a negative result and the rule
                // passes. With 100 in market it gives 0 and the button is disabled.
                BigDecimal unitsInMarket = orderUnitsInMarketProperty.getValue();
                BigDecimal units = orderUnitsProperty.getValue();
                if (units != null && unitsInMarket != null) {
                    if (unitsInMarket.compareTo(units) < 0) {
                        // we have units to submit
                    } else {
                        return true;
                    }
                } else {
                    // A null units value or a null in-market value counts as nothing to submit.
                    return true;
                }
            }
            if (mustHaveNoMarketLines) {
                // A single line reporting isOnMarket is enough to disable.
                for (MarketOrder marketOrder : marketOrdersProperty) {
                    if (marketOrder.isOnMarket()) {
                        return true;
                    }
                }
            }
            if (this.mustHavePrice) {
                // Here the local variable shadows the field of the same name and holds the plain
                // price value.
                BigDecimal priceProperty = this.priceProperty.getValue();
                if(priceProperty == null)
                    return true;
            }
            return false;
        }
    }

    /**
     * Builds the order-type cell value from current and pending market and order type, plus
     * destination and strategy. It observes all seven sources, so pending changes redraw the cell
     * straight away.
     */
    private static class ClientOrderTypeBinding extends ObjectBinding<ClientOrderTypeCellFactory.ExchangeMarketAndOrderType> {
        private final Order order;
        private final MarketOrder marketOrder;
        private final ObservableValue<ExchangeMarket> exchangeMarket;
        private final ObservableValue<Order.ClientOrderType> orderType;
        private final ObservableValue<ExchangeMarket> pendingExchangeMarket;
        private final ObservableValue<Order.ClientOrderType> pendingOrderType;
        private final ObservableList<Integer> pendingMarketOrderIds;
        private final ObservableValue<OrderDestinationTypeProxy> destination;
        private final ObservableValue<StrategyTypeProxy> strategy;

        /**
         * The order-row form; every source comes from the order.
         */
        private ClientOrderTypeBinding(final Order order) {
            this.order = order;
            this.marketOrder = null;
            this.exchangeMarket = order.exchangeMarketProperty();
            this.orderType = order.orderTypeProperty();
            this.pendingExchangeMarket = order.pendingExchangeMarketProperty();
            this.pendingOrderType = order.pendingOrderTypeProperty();
            this.pendingMarketOrderIds = order.pendingMarketOrderIdsProperty();
            this.destination = order.destinationProperty();
            this.strategy = order.strategyTypeProperty();
            bind(exchangeMarket, orderType, pendingExchangeMarket, pendingOrderType, pendingMarketOrderIds, destination,
                    strategy);
        }

        /**
         * The line-row form: current market, type, destination and strategy come from the line,
         * while pending values and the pending-line ids come from the parent order.
         */
        private ClientOrderTypeBinding(final MarketOrder marketOrder) {
            this.marketOrder = marketOrder;
            this.order = marketOrder.getOrder();
            this.exchangeMarket = marketOrder.exchangeMarketProperty();
            this.orderType = marketOrder.orderTypeProperty();
            this.pendingExchangeMarket = this.order.pendingExchangeMarketProperty();
            this.pendingOrderType = this.order.pendingOrderTypeProperty();
            this.pendingMarketOrderIds = this.order.pendingMarketOrderIdsProperty();
            this.destination = marketOrder.orderDestinationProperty();
            this.strategy = marketOrder.strategyTypeProperty();
            bind(exchangeMarket, orderType, pendingExchangeMarket, pendingOrderType, pendingMarketOrderIds, destination,
                    strategy);
        }

        @Override
        protected ClientOrderTypeCellFactory.ExchangeMarketAndOrderType computeValue() {
            if (this.order == null) {
                return null;
            }
            boolean pendingValuesApply = pendingMarketOrderIds.isEmpty()
                    || this.marketOrder != null && pendingMarketOrderIds.contains(this.marketOrder.getEntityId().getId());
            return new ClientOrderTypeCellFactory.ExchangeMarketAndOrderType(
                    // market
                    this.exchangeMarket.getValue(),
                    pendingValuesApply ? pendingExchangeMarket.getValue() : null,
                    // order type
                    this.orderType.getValue(),
                    pendingValuesApply ? pendingOrderType.getValue() : null,
                    null, null,
                    // destination type
                    this.destination.getValue(),
                    // strategy
                    this.strategy.getValue());
        }
    }

    /**
     * Turns a tree row into a cell value by checking the node type: order nodes go to the order
     * function and market-order nodes to the line function. Any other node, or a row kind with no
     * function, yields null, which leaves the cell empty.
     */
    private static class CombinedCellValueFactory<T>
            implements Callback<TreeTableColumn.CellDataFeatures<WorkingOrdersPresenter.TreeNode, T>, ObservableValue<T>> {

        /**
         * Either function may stay unset, which leaves cells empty for that row kind.
         */
        private static class Builder<T> {
            private Function<Order, ObservableValue<T>> orderFunction;
            private Function<MarketOrder, ObservableValue<T>> marketOrderFunction;

            public Builder<T> order(final Function<Order, ObservableValue<T>> orderFunction) {
                this.orderFunction = orderFunction;
                return this;
            }

            public Builder<T> marketOrder(final Function<MarketOrder, ObservableValue<T>> marketOrderFunction) {
                this.marketOrderFunction = marketOrderFunction;
                return this;
            }

            public CombinedCellValueFactory<T> build() {
                return new CombinedCellValueFactory<>(this.orderFunction, this.marketOrderFunction);
            }
        }

        private final Function<Order, ObservableValue<T>> orderFunction;
        private final Function<MarketOrder, ObservableValue<T>> marketOrderFunction;

        private CombinedCellValueFactory(final Function<Order, ObservableValue<T>> orderFunction,
                final Function<MarketOrder, ObservableValue<T>> marketOrderFunction) {
            this.orderFunction = orderFunction;
            this.marketOrderFunction = marketOrderFunction;
        }

        @Override
        public ObservableValue<T> call(final TreeTableColumn.CellDataFeatures<WorkingOrdersPresenter.TreeNode, T> param) {
            // If the tree item's value is null, neither type check matches and the method returns
            // null.
            TreeItem<WorkingOrdersPresenter.TreeNode> treeItem = param.getValue();
            WorkingOrdersPresenter.TreeNode value = treeItem.getValue();
            if (value instanceof WorkingOrdersPresenter.OrderNode) {
                if (orderFunction != null) {
                    WorkingOrdersPresenter.OrderNode orderNode = (WorkingOrdersPresenter.OrderNode) value;
                    return orderFunction.apply(orderNode.order);
                }
            } else if (value instanceof WorkingOrdersPresenter.MarketOrderNode) {
                if (marketOrderFunction != null) {
                    WorkingOrdersPresenter.MarketOrderNode marketOrderNode = (WorkingOrdersPresenter.MarketOrderNode) value;
                    return marketOrderFunction.apply(marketOrderNode.marketOrder);
                }
            }
            return null;
        }
    }

    /**
     * Wraps a line's price in a Price whose other fields are null or false, and recomputes when
     * the price changes.
     */
    private static class MarketOrderPriceBinding extends ObjectBinding<OrderPriceCellFactory.Price> {
        private final MarketOrder marketOrder;

        private MarketOrderPriceBinding(final MarketOrder marketOrder) {
            this.marketOrder = marketOrder;
            bind(marketOrder.priceProperty());
        }

        @Override
        protected OrderPriceCellFactory.Price computeValue() {
            return new OrderPriceCellFactory.Price(this.marketOrder.priceProperty().getValue(), null, false, null, null);
        }
    }

    /**
     * An inner class so it can reach `selected`, the buttons and the presenter. It depends on
     * `selected` and, through onSelectedPairChanged, on three properties of the currently selected
     * order. Every recomputation builds a new ContextMenu.
     */
    private class WorkingOrderContextMenuBinding extends ObjectBinding<ContextMenu> {

        private final List<MenuItem> orderContextMenuItems;
        private final List<MenuItem> lineContextMenuItems;

        /**
         * Depends on `selected` directly, and the listener moves the per-order dependencies as the
         * selection changes.
         */
        private WorkingOrderContextMenuBinding() {
            bind(selected);
            selected.addListener((observable, oldValue, newValue) -> {
                onSelectedPairChanged(oldValue, newValue);
            });
            // Both item lists are created once and reused in each menu this binding builds.
            this.orderContextMenuItems = ButtonMenuItemBinder.asMenuItems(submitLineButton, amendOrderButton,
                    tickOrderUpButton, tickOrderDownButton, cancelOrderButton, cloneOrderButton);
            this.lineContextMenuItems = ButtonMenuItemBinder.asMenuItems(submitLineButton, alterLineButton,
                    tickLineUpButton, tickLineDownButton, deleteLineButton);
        }

        /**
         * Moves the per-order dependencies from the previous order to the new one, so changes to
         * an order that is no longer selected do not rebuild the menu.
         */
        private void onSelectedPairChanged(final WorkingOrdersPresenter.Pair oldValue,
                final WorkingOrdersPresenter.Pair newValue) {
            if (oldValue != null) {
                Order oldOrder = oldValue.getOrder();
                unbind(oldOrder.bulkOrderProperty());
                unbind(oldOrder.allocationStatusProperty());
                unbind(oldOrder.orderCompletionTypeProperty());
            }
            if (newValue != null) {
                Order newOrder = newValue.getOrder();
                bind(newOrder.bulkOrderProperty());
                bind(newOrder.allocationStatusProperty());
                bind(newOrder.orderCompletionTypeProperty());
            }
        }

        /**
         * Drops the dependency on `selected` as well.
         */
        @Override
        public void dispose() {
            super.dispose();
            unbind(selected);
        }

        /**
         * Returns null, meaning no menu, when nothing is selected. Otherwise it lists the row
         * kind's action items, then optionally Allocate, then View Order History, then optionally
         * TMC Viewer.
         */
        @Override
        protected ContextMenu computeValue() {
            WorkingOrdersPresenter.Pair pair = selected.getValue();
            if (pair == null) {
                return null;
            }

            List<MenuItem> menuItems = new ArrayList<>();
            // Both row kinds act on this order in the extra items below.
            Order order = pair.getOrder();

            // order/line actions
            if (pair.isOrder()) {
                // The non-order branch uses the line items.
                menuItems.addAll(orderContextMenuItems);
            } else {
                menuItems.addAll(lineContextMenuItems);
            }
            
            // allocate
            if(getPresenter().canAllocate() && order.bulkOrderProperty().get() && order.allocationStatusProperty().getValue() == Order.AllocationStatusType.UNALLOCATED) {
                MenuItem allocate = new MenuItem("Allocate");
                allocate.setOnAction(event ->
                    getPresenter().showOrderAllocations(order));
                menuItems.add(allocate);
            }

            // view order history
            MenuItem viewOrderHistory = new MenuItem("View Order History");
            // History is offered for every selected row and always shows the order's events.
            viewOrderHistory.setOnAction(e -> getPresenter().showOrderAuditEvents(order));
            menuItems.add(viewOrderHistory);

            // view TMC
            if (order.legsProperty().size() > 1) {
                if (order.getInstrumentId() != null) {
                    MenuItem tmcViewMenuItem = new MenuItem("TMC Viewer");
                    tmcViewMenuItem.setOnAction(e -> getPresenter().showTMCViewer(order));
                    menuItems.add(tmcViewMenuItem);
                }
            }

            ContextMenu contextMenu = new ContextMenu();
            contextMenu.getItems().addAll(menuItems);
            return contextMenu;
        }
    }
}
