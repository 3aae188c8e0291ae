/*
 * Sets up the orders TableView and keeps its column layout in the widget context. Each column gets
 * up to four things: a cell value factory that reads an Order property or binding, a cell factory
 * that renders it, a comparator used when the table sorts Orders, and a second comparator over
 * OrderLite kept in the column's properties map. The constructor runs configureOrdersTable and
 * disables the audit-events control while no row is selected. initWidgetContext restores the
 * hidden columns, column order, sort and widths from user data under a prefix, and
 * widgetContextWillSave writes them back along with the visible columns. A ContextMenuBinding
 * rebuilds the row menu whenever the selection changes, or the selected order's bulk, allocation
 * or completion state changes.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyObjectObservable;
import au.com.bravitro.trademax.client.orders.HasOrderLegs;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.orders.OrderLegBrokerage;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.TimeValidityAndExpiryDate;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.CompactDateCellFactory;
import au.com.bravitro.trademax.client.support.cell.OrderPriceCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.util.Comparators;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.common.cell.AccountCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.ClientOrderTypeCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.InstructionInfoCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.LegsCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.OrderLegBrokerageCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.UserCellFactory;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ContextMenuBuilder;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * Class wraps the orders table into a view.
 */
public abstract class AbstractSimpleOrdersTabView<P extends AbstractOrdersTabPresenter<P, V>, V extends AbstractSimpleOrdersTabView<P, V>>
        extends AbstractOrdersTabView<P, V> {

    /**
     * Suffixes appended to getWidgetContextPrefix() to form user-data keys; save and restore must
     * build the same combined key, and VisibleColumns is written on save but not read back by
     * initWidgetContext.
     */
    private static final String VISIBLE_KEY = "VisibleColumns";
    private static final String HIDDEN_KEY = "HiddenColumns";
    private static final String SORTING_KEY = "ColumnSort";
    private static final String ORDERING_KEY = "OrderSort";
    private static final String WIDTH_KEY = "ColumnWidth";

    /**
     * The constructor dereferences this table and most columns below, so they must already be
     * injected by the time the constructor body runs; only filledTodayColumn and brokerageColumn
     * are null-checked.
     */
    @FXML
    protected TableView<Order> ordersTable;

    @FXML
    protected TableColumn<Order, Number> orderColumn;

    @FXML
    protected TableColumn<Order, Order> accountColumn;

    @FXML
    protected TableColumn<Order, Order> userColumn;

    @FXML
    protected TableColumn<Order, String> crossReferenceColumn;

    @FXML
    protected TableColumn<Order, BigDecimal> filledUnitsColumn;

    /**
     * May be absent from the layout; configureOrdersTable skips it when null.
     */
    @FXML
    protected TableColumn<Order, BigDecimal> filledTodayColumn;

    @FXML
    protected TableColumn<Order, HasOrderLegs> instrumentColumn;

    @FXML
    protected TableColumn<Order, BigDecimal> inMarketUnitsColumn;

    /**
     * Left unsortable, and it gets no OrderLite comparator.
     */
    @FXML
    protected TableColumn<Order, Set<ExchangeMarket>> restingExchangeMarketColumn;

    @FXML
    protected TableColumn<Order, Order> infoColumn;

    @FXML
    protected TableColumn<Order, Order> orderStatusColumn;

    @FXML
    protected TableColumn<Order, ClientOrderTypeCellFactory.ExchangeMarketAndOrderType> orderTypeColumn;

    @FXML
    protected TableColumn<Order, TimeValidityAndExpiryDate> timeValidityColumn;

    @FXML
    protected TableColumn<Order, OrderPriceCellFactory.Price> priceColumn;

    @FXML
    protected TableColumn<Order, BigDecimal> averagePriceColumn;

    @FXML
    protected TableColumn<Order, Order.SideAndTransactionType> sideColumn;

    @FXML
    protected TableColumn<Order, UnitsMultiLineData> unitsColumn;

    @FXML
    protected TableColumn<Order, Date> orderTimestampColumn;

    @FXML
    protected TableColumn<Order,Order> exchangeMarketColumn;

    @FXML
    protected TableColumn<Order, String> currencyCodeColumn;

    @FXML
    protected TableColumn<Order, String> settlementCurrencyCodeColumn;

    /**
     * Optional like filledTodayColumn; configured only when present.
     */
    @FXML
    protected TableColumn<Order, List<OrderLegBrokerage>> brokerageColumn;

    @FXML
    protected TableColumn<Order, String> orderOriginColumn;

    /**
     * Handed to the status and info cell factories while the table is being configured.
     */
    protected final AppContext appContext;

    protected AbstractSimpleOrdersTabView(AppContext appContext, PresenterFactory presenterFactory) {
        super(presenterFactory);
        // Assigned before configureOrdersTable runs, because that method passes appContext to the
        // OrderStatus and InstructionInfo cell factories.
        this.appContext = appContext;

        // An override of configureOrdersTable in a subclass runs here, inside this constructor,
        // before the subclass's own field initialisers and constructor body.
        configureOrdersTable();

        // The control is disabled exactly while the selected item is null, so clearing the
        // selection disables it again.
        showOrderAuditEvents.disableProperty().bind(Bindings.isNull(ordersTable.getSelectionModel().selectedItemProperty()));
    }

    /**
     * Stores the OrderLite comparator under a fixed key in the column's properties map. The key
     * string has to match wherever the map is read, and a second put for the same column replaces
     * the first.
     */
    private void setOrderComparator(TableColumn<?,?> tableColumn, Comparator<OrderLite> comparator) {
        tableColumn.getProperties().put("order-lite-comparator", comparator);
    }

    /**
     * Forwards every selection change to the presenter, including a change to null when the
     * selection is cleared.
     */
    private void configureOrdersTableEvent(){
        getOrdersTable().getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> getPresenter().onSelectedOrderChanged(ordersTable.getSelectionModel().getSelectedItem())
        );
    }

    @SuppressWarnings("deprecation")
    protected void configureOrdersTable() {

        configureOrdersTableEvent();

        // Wraps the id in a new SimpleIntegerProperty on each call, so the cell shows the id as it
        // was when the value was fetched.
        orderColumn.setCellValueFactory(param -> new SimpleIntegerProperty(param.getValue().getId()));
        orderColumn.setCellFactory(new PlainNumberCellFactory<>());
        // Sorts by the int value of the wrapped Number, while the OrderLite comparator below sorts
        // by getId.
        orderColumn.setComparator(Comparators.compInt(Number::intValue));
        setOrderComparator(orderColumn, Comparators.comp(OrderLite::getId));
        Styles.alignHeaderLeft(orderColumn);

        sideColumn.setCellValueFactory(new ObservableValueFactory<Order, Order.SideAndTransactionType>() {
            @Override
            protected ObservableValue<Order.SideAndTransactionType> getObservableValue(Order value) {
                return value.sideAndTransactionTypeProperty();
            }
        });
        sideColumn.setCellFactory(new SideAndTransactionTypeCellFactory<>());
        // Sorts on order side only; two orders with the same side but different transaction types
        // compare equal.
        sideColumn.setComparator(Comparators.compObs(Order.SideAndTransactionType::orderSideProperty));
        setOrderComparator(sideColumn, Comparators.comp(OrderLite::getOrderSide));
        Styles.alignHeaderLeft(sideColumn);

        // Passes the whole order to LegsCellFactory, so the cell can read all legs.
        instrumentColumn.setCellValueFactory(new ObservableValueFactory<Order, HasOrderLegs>() {
            @Override
            protected ObservableValue<HasOrderLegs> getObservableValue(Order value) {
                return new ReadOnlyObjectObservable(value);
            }
        });
        instrumentColumn.setCellFactory(new LegsCellFactory<>());
        // Sorts by the first leg's security code only. An order with no legs, or whose first leg
        // has a null code, counts as having no code and sorts before any order with a code. For
        // example, an order with no legs compared with one whose first leg is "ABC" returns -1,
        // and two such orders return 0.
        instrumentColumn.setComparator((o1, o2) -> {
            List<OrderLeg> orderLeg1 = o1.getLegs();
            List<OrderLeg> orderLeg2 = o2.getLegs();
            String security1 = orderLeg1.size() > 0 ? orderLeg1.get(0).getSecurityCode() : null;
            String security2 = orderLeg2.size() > 0 ? orderLeg2.get(0).getSecurityCode() : null;
            if (security1 == null && security2 == null) {
                return 0;
            }

            if (security1 == null) {
                return -1;
            }
            if (security2 == null) {
                return 1;
            }

            return security1.compareTo(security2);
        });
        // Same first-leg rule as the column comparator above, applied to OrderLite; keep the two
        // in step so both sorts agree.
        setOrderComparator(instrumentColumn, (o1, o2) -> {
            List<OrderLeg> orderLeg1 = o1.getLegs();
            List<OrderLeg> orderLeg2 = o2.getLegs();
            String security1 = orderLeg1.size() > 0 ? orderLeg1.get(0).getSecurityCode() : null;
            String security2 = orderLeg2.size() > 0 ? orderLeg2.get(0).getSecurityCode() : null;
            if (security1 == null && security2 == null) {
                return 0;
            }

            if (security1 == null) {
                return -1;
            }
            if (security2 == null) {
                return 1;
            }

            return security1.compareTo(security2);
        });
        Styles.alignHeaderLeft(instrumentColumn);

        exchangeMarketColumn.setCellValueFactory(param -> param.getValue().exchangeMarketBinding());
        exchangeMarketColumn.setCellFactory( column -> new OrderExchangeMarketCell<>());
        exchangeMarketColumn.setComparator(Comparators.compObs(Order::exchangeMarketProperty));
        setOrderComparator(exchangeMarketColumn, Comparators.comp(OrderLite::getExchangeMarket));
        Styles.alignHeaderLeft(exchangeMarketColumn);

        unitsColumn.setCellValueFactory(param -> param.getValue().unitsMultiLineDataBinding());
        unitsColumn.setCellFactory(new OrderUnitsCellFactory<>());
        // Sorts only on the units figure inside the multi-line data, ignoring the other lines it
        // carries.
        unitsColumn.setComparator(Comparators.comp(UnitsMultiLineData::getUnits));
        setOrderComparator(unitsColumn, Comparators.comp(OrderLite::getUnits));
        Styles.alignHeaderRight(unitsColumn);

        priceColumn.setCellValueFactory(new ObservableValueFactory<Order, OrderPriceCellFactory.Price>() {

            @Override
            protected ObservableValue<OrderPriceCellFactory.Price> getObservableValue(Order value) {
                // Goes through an overridable hook so subclasses can supply a different price
                // binding.
                return createOrderPriceCellValueBinding(value);
            }
        });
        priceColumn.setCellFactory(new OrderPriceCellFactory<>());
        // Ordered by the numeric price alone, not by anything else the Price value carries.
        priceColumn.setComparator(Comparators.comp(OrderPriceCellFactory.Price::getPrice));
        setOrderComparator(priceColumn, Comparators.comp(OrderLite::getPrice));
        Styles.alignHeaderRight(priceColumn);

        averagePriceColumn.setCellValueFactory(new ObservableValueFactory<Order, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(Order value) {
                return value.averagePriceProperty();
            }
        });
        // The pattern keeps at most two fraction digits and drops trailing zeros, so 10.50 is
        // shown as 10.5.
        averagePriceColumn.setCellFactory(new BigDecimalCellFactory<>(new DecimalFormat("#.##")));
        // Null averages sort after every number in ascending order.
        averagePriceColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        setOrderComparator(averagePriceColumn, Comparators.comp(OrderLite::getAveragePrice));
        Styles.alignHeaderRight(averagePriceColumn);

        orderTypeColumn.setCellValueFactory(new ObservableValueFactory<Order, ClientOrderTypeCellFactory.ExchangeMarketAndOrderType>() {
            @Override
            protected ObservableValue<ClientOrderTypeCellFactory.ExchangeMarketAndOrderType> getObservableValue(Order value) {
                // Overridable hook, like the price binding.
                return createClientOrderTypeCellValueBinding(value);
            }
        });
        orderTypeColumn.setCellFactory(new ClientOrderTypeCellFactory<>());
        // Sorts on order type only; the exchange market in the same value does not affect the
        // order.
        orderTypeColumn.setComparator(Comparators.comp(ClientOrderTypeCellFactory.ExchangeMarketAndOrderType::getOrderType));
        setOrderComparator(orderTypeColumn, Comparators.comp(OrderLite::getOrderType));
        Styles.alignHeaderLeft(orderTypeColumn);

        timeValidityColumn.setCellValueFactory(new ObservableValueFactory<Order, TimeValidityAndExpiryDate>() {
            @Override
            protected ObservableValue<TimeValidityAndExpiryDate> getObservableValue(Order value) {
                return value.timeValidityAndExpiryDateProperty();
            }
        });
        timeValidityColumn.setCellFactory(new TimeValidityAndExpiryDateCellFactory<>());
        // Sorts on the validity type only; orders whose types match but whose expiry dates differ
        // compare equal.
        timeValidityColumn.setComparator(Comparators.compObs(TimeValidityAndExpiryDate::timeValidityTypeProperty));
        setOrderComparator(timeValidityColumn, Comparators.comp(OrderLite::getTimeValidityType));
        Styles.alignHeaderLeft(timeValidityColumn);

        orderStatusColumn.setCellValueFactory(param -> param.getValue().orderStatusBinding());
        orderStatusColumn.setCellFactory(new OrderStatusCellFactory<>(appContext));
        // Sorts by status type.
        orderStatusColumn.setComparator(Comparators.compObs(Order::orderStatusTypeProperty));
        setOrderComparator(orderStatusColumn, Comparators.comp(OrderLite::getOrderStatusType));
        Styles.alignHeaderLeft(orderStatusColumn);

        userColumn.setCellValueFactory(new ObservableValueFactory<Order, Order>() {
            @Override
            protected ObservableValue<Order> getObservableValue(Order value) {
                // The whole order is the value, because UserCellFactory can reach both user-name
                // properties from it.
                return new ReadOnlyObjectObservable(value);
            }
        });
        userColumn.setCellFactory(new UserCellFactory<>());
        // Sorts by user name, and falls back to the IAM user name only when the user names are
        // equal.
        userColumn.setComparator(Comparators.compObs(Order::userNameProperty).thenObs(Order::iamUserNameProperty));
        setOrderComparator(userColumn,Comparators.comp(OrderLite::getUserName).then(OrderLite::getIamUserName));
        Styles.alignHeaderLeft(userColumn);

        accountColumn.setCellValueFactory(new ObservableValueFactory<Order, Order>() {
            @Override
            protected ObservableValue<Order> getObservableValue(Order value) {
                return new ReadOnlyObjectObservable(value);
            }
        });
        accountColumn.setCellFactory(new AccountCellFactory<>());
        // Sorts by account number, although the cell receives the whole order.
        accountColumn.setComparator(Comparators.compObs(Order::accountNumberProperty));
        setOrderComparator(accountColumn, Comparators.comp(OrderLite::getAccountNumber));
        Styles.alignHeaderLeft(accountColumn);

        filledUnitsColumn.setCellValueFactory(new ObservableValueFactory<Order, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(Order value) {
                return value.filledUnitsProperty();
            }
        });
        filledUnitsColumn.setCellFactory(new BigDecimalCellFactory<>());
        // Null filled units sort last in ascending order.
        filledUnitsColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        setOrderComparator(filledUnitsColumn,Comparators.comp(OrderLite::getFilledUnits));
        Styles.alignHeaderRight(filledUnitsColumn);

        if (filledTodayColumn != null) {
            filledTodayColumn.setCellValueFactory(new ObservableValueFactory<Order, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(Order value) {
                    return value.filledTodayProperty();
                }
            });
            filledTodayColumn.setCellFactory(new BigDecimalCellFactory<>());
            filledTodayColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
            setOrderComparator(filledTodayColumn,Comparators.comp(OrderLite::getFilledToday));
        }
        inMarketUnitsColumn.setCellValueFactory(new ObservableValueFactory<Order, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(Order value) {
                return value.unitsInMarketProperty();
            }
        });
        // Uses the private factory below, which flags zero units on open orders.
        inMarketUnitsColumn.setCellFactory(new InMarketUnitsCellFactory());
        // Null in-market units sort last in ascending order.
        inMarketUnitsColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        setOrderComparator(inMarketUnitsColumn,Comparators.comp(OrderLite::getUnitsInMarket));
        Styles.alignHeaderRight(inMarketUnitsColumn);

        restingExchangeMarketColumn.setCellValueFactory(param -> param.getValue().restingExchangeMarketsBinding());
        restingExchangeMarketColumn.setCellFactory(new RestingExchangeMarketsCellFactory<>());
        // No comparator is set, so the column is made unsortable.
        restingExchangeMarketColumn.setSortable(false);
        Styles.alignHeaderLeft(restingExchangeMarketColumn);

        // Shows the client reference; with no cell factory set, the default cell renders the plain
        // string.
        crossReferenceColumn.setCellValueFactory(new ObservableValueFactory<Order, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(Order value) {
                return value.clientReferenceProperty();
            }
        });
        crossReferenceColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        setOrderComparator(crossReferenceColumn,Comparators.comp(OrderLite::getClientReference));
        Styles.alignHeaderLeft(crossReferenceColumn);

        orderTimestampColumn.setCellValueFactory(new ObservableValueFactory<Order, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(Order value) {
                return value.orderTimestampProperty();
            }
        });
        // The two patterns are passed to CompactDateCellFactory, which decides when each one is
        // used.
        orderTimestampColumn.setCellFactory(new CompactDateCellFactory<>("dd/MM/yy HH:mm", "HH:mm"));
        // Orders without a timestamp sort last in ascending order.
        orderTimestampColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        setOrderComparator(orderTimestampColumn,Comparators.comp(OrderLite::getOrderTimestamp));
        Styles.alignHeaderLeft(orderTimestampColumn);

        // The row factory attaches the double-click handler to each row.
        getOrdersTable().setRowFactory(
                ordersTable -> {
                    final TableRow<Order> row = new TableRow<Order>();
                    row.setOnMouseClicked(
                            event -> {
                                // Empty filler rows have a null item, so double-clicks on them
                                // never reach the presenter.
                                if (event.getClickCount() == 2 && row.getItem() != null) {
                                    getPresenter().onOrderDoubleClicked(row.getItem());
                                }
                            }
                    );
                    return row;
                }
        );

        infoColumn.setCellValueFactory(new ObservableValueFactory<Order, Order>() {
            @Override
            protected ObservableValue<Order> getObservableValue(Order value) {
                return value.instructionInfoBinding();
            }
        });
        // The hook decides whether pending cancels are shown as warnings; it returns false here
        // unless a subclass overrides it.
        infoColumn.setCellFactory(new InstructionInfoCellFactory<>(appContext, isShowPendingCancelAsWarning()));
        // Not sortable, and it gets no OrderLite comparator.
        infoColumn.setSortable(false);
        Styles.alignHeaderLeft(infoColumn);

        currencyCodeColumn.setCellValueFactory(new ObservableValueFactory<Order, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(Order value) {
                return value.currencyCodeProperty();
            }
        });
        // Null currency codes sort last in ascending order.
        currencyCodeColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        setOrderComparator(currencyCodeColumn,Comparators.comp(OrderLite::getCurrencyCode));
        Styles.alignHeaderLeft(currencyCodeColumn);

        settlementCurrencyCodeColumn.setCellValueFactory(new ObservableValueFactory<Order, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(Order value) {
                return value.settlementCurrencyCodeProperty();
            }
        });
        // Null settlement currency codes sort last in ascending order.
        settlementCurrencyCodeColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        setOrderComparator(settlementCurrencyCodeColumn,Comparators.comp(OrderLite::getSettlementCurrencyCode));
        Styles.alignHeaderLeft(settlementCurrencyCodeColumn);

        if(brokerageColumn != null){

            brokerageColumn.setCellValueFactory(new ObservableValueFactory<Order, List<OrderLegBrokerage>>() {
                @Override
                protected ObservableValue<List<OrderLegBrokerage>> getObservableValue(Order value) {
                    // Builds a fresh list of each leg's brokerage, in leg order, every time the
                    // value is requested.
                    return new ReadOnlyObjectObservable<>(value.getLegs().stream().map(OrderLeg::getBrokerage).collect(Collectors.toList()));
                }
            });
            brokerageColumn.setCellFactory(new OrderLegBrokerageCellFactory<>());
            // Compares the string form of the brokerage lists, so the ordering is textual rather
            // than numeric.
            brokerageColumn.setComparator(Comparator.comparing(OrderLegBrokerageCellFactory::listToString));
            // Builds the brokerage list from the legs in the same way and compares the same string
            // form, matching the column comparator.
            setOrderComparator(brokerageColumn,( o1, o2) ->{

                List<OrderLegBrokerage> brokerages1 =  o1.getLegs().stream().map(OrderLeg::getBrokerage).collect(Collectors.toList());
                List<OrderLegBrokerage> brokerages2 =  o2.getLegs().stream().map(OrderLeg::getBrokerage).collect(Collectors.toList());
               return OrderLegBrokerageCellFactory.listToString(brokerages1).compareTo(OrderLegBrokerageCellFactory.listToString(brokerages2));
            });

        }

        orderOriginColumn.setCellValueFactory(new ObservableValueFactory<Order, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(Order value) {
                return value.orderOriginProperty();
            }
        });
        // Null origins sort last in ascending order.
        orderOriginColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        setOrderComparator(orderOriginColumn,Comparators.comp(OrderLite::getOrderOrigin));
        Styles.alignHeaderLeft(orderOriginColumn);

        // The default sort is newest first by timestamp. Any sort saved in the widget context can
        // replace it later in initWidgetContext.
        getOrdersTable().getSortOrder().clear();
        getOrdersTable().getSortOrder().add(orderTimestampColumn);
        orderTimestampColumn.setSortType(TableColumn.SortType.DESCENDING);

        // The menu is null while nothing is selected, so no context menu shows on an empty
        // selection.
        getOrdersTable().contextMenuProperty().bind(
                createContextMenuBinding(getOrdersTable().getSelectionModel().selectedItemProperty())
        );
    }

    @Override
    public TableView<Order> getOrdersTable() {
        return ordersTable;
    }

    /**
     * Each saved spec is applied only if its key exists, in this order: hidden columns, column
     * order, sort, then widths. A missing key leaves that aspect as configured in the constructor.
     */
    @Override
    public void initWidgetContext(WidgetContext widgetContext) {
        super.initWidgetContext(widgetContext);

        String hidden_key = getWidgetContextPrefix();
        String hiddenSpec = widgetContext.getUserData(hidden_key + HIDDEN_KEY);
        String orderView = widgetContext.getUserData(hidden_key + ORDERING_KEY);
        String sortView = widgetContext.getUserData(hidden_key + SORTING_KEY);
        String widthView = widgetContext.getUserData(hidden_key + WIDTH_KEY);

        if (hiddenSpec != null) {
            TableViewSortUtil.setHiddenSpec(ordersTable, hiddenSpec);
        }

        if (orderView != null) {
            TableViewSortUtil.setOrderSpec(ordersTable, orderView);
        }

        if (sortView != null) {
            TableViewSortUtil.setSortSpec(ordersTable, sortView);
        }

        if (widthView != null) {
            TableViewSortUtil.setWidthSpec(ordersTable, widthView);
        }
    }

    /**
     * Always writes all five specs, including visible columns, under the same prefix used when
     * restoring.
     */
    @Override
    public void widgetContextWillSave(WidgetContext widgetContext) {
        super.widgetContextWillSave(widgetContext);

        String visibleSpec = TableViewSortUtil.getVisibleSpec(ordersTable);
        String hiddenSpec = TableViewSortUtil.getHiddenSpec(ordersTable);
        String sortSpec = TableViewSortUtil.getSortSpec(ordersTable);
        String ordSpec = TableViewSortUtil.getOrderSpec(ordersTable);
        String widthSpec = TableViewSortUtil.getWidthSpec(ordersTable);

        String prefix = getWidgetContextPrefix();
        widgetContext.setUserData( prefix+ VISIBLE_KEY, visibleSpec);
        widgetContext.setUserData( prefix+ HIDDEN_KEY, hiddenSpec);
        widgetContext.setUserData( prefix+ SORTING_KEY, sortSpec);
        widgetContext.setUserData( prefix+ ORDERING_KEY, ordSpec);
        widgetContext.setUserData( prefix+ WIDTH_KEY, widthSpec);
    }

    /**
     * Returns null when no row is selected.
     */
    protected Order getSelectedOrder() {
        return ordersTable.getSelectionModel().getSelectedItem();
    }

    @Override
    protected Order getOrderForSelection() {
        return getSelectedOrder();
    }

    /**
     * Subclasses can return their own ContextMenuBinding subtype, for example one that overrides
     * customiseContextMenu.
     */
    protected ContextMenuBinding createContextMenuBinding(ObservableValue<Order> selectedOrder) {
        return new ContextMenuBinding(selectedOrder);
    }

    @Override
    public ReadOnlyProperty<Order> selectedOrderProperty() {
        return ordersTable.getSelectionModel().selectedItemProperty();
    }

    protected ObservableValue<ClientOrderTypeCellFactory.ExchangeMarketAndOrderType> createClientOrderTypeCellValueBinding(Order order) {
        return order.clientOrderTypeBinding();
    }

    protected ObservableValue<OrderPriceCellFactory.Price> createOrderPriceCellValueBinding(Order order) {
        return order.orderPriceBindingProperty();
    }

    protected boolean isShowPendingCancelAsWarning() {
        return false;
    }

    /**
     * The menu depends on the selection and on three properties of the currently selected order.
     * Those three dependencies are moved from the old order to the new one whenever the selection
     * changes, so editing an order that is no longer selected does not rebuild the menu.
     */
    public class ContextMenuBinding extends ObjectBinding<ContextMenu> {

        protected final ObservableValue<Order> selectedOrder;

        public ContextMenuBinding(ObservableValue<Order> selectedOrder) {
            this.selectedOrder = selectedOrder;
            // Binding to the selection invalidates the menu on every selection change; the
            // listener then moves the per-order dependencies.
            bind(selectedOrder);
            this.selectedOrder.addListener((observable1, oldValue, newValue) -> selectedOrderChanged(oldValue, newValue));
        }

        protected void selectedOrderChanged(Order oldValue, Order newValue) {
            // The old order's properties are unbound before the new order's are bound. Without
            // this step, every order ever selected would keep invalidating the menu.
            if (oldValue != null) {
                unbind(oldValue.bulkOrderProperty());
                unbind(oldValue.allocationStatusProperty());
                unbind(oldValue.orderCompletionTypeProperty());
            }
            if (newValue != null) {
                bind(newValue.bulkOrderProperty());
                bind(newValue.allocationStatusProperty());
                bind(newValue.orderCompletionTypeProperty());
            }
        }

        @Override
        protected ContextMenu computeValue() {
            // No selection gives no menu, and none of the items below are built.
            if (selectedOrder.getValue() == null) {
                return null;
            }
            List<MenuItem> menuItems = new ArrayList<>();
            // Subclass items are added first, so they appear above Allocate and View Order
            // History.
            customiseContextMenu(menuItems);
            // Allocate appears only when the presenter permits allocation, the selected order is a
            // bulk order, and its allocation status is UNALLOCATED. Each condition reads the
            // current table selection.
            if (getPresenter().canAllocate() && getSelectedOrder().bulkOrderProperty().get() && getSelectedOrder().allocationStatusProperty().getValue() == Order.AllocationStatusType.UNALLOCATED) {
                MenuItem allocate = MenuItemBuilder.create().
                        text("Allocate").
                        onAction(
                                new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                        // Reads the selection when the item is clicked, not when
                                        // the menu was built.
                                        getPresenter().showOrderAllocations(getSelectedOrder());
                                    }
                                }
                        ).build();
                menuItems.add(allocate);
            }

            MenuItem viewOrderHistory = MenuItemBuilder.create().
                    text("View Order History").
                    onAction(
                            new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    // Passes the value selectedOrder holds at click time.
                                    getPresenter().showOrderAuditEvents(selectedOrder.getValue());
                                }
                            }
                    ).build();
            menuItems.add(viewOrderHistory);


            // A null return means no such item is added.
            MenuItem tmcViewMenuItem = createTMCViewMenuItem(selectedOrder.getValue());
            if (tmcViewMenuItem != null) {
                menuItems.add(tmcViewMenuItem);
            }

            return ContextMenuBuilder.create().items(menuItems).build();
        }

        /**
         * Override to append extra items; the list passed in is still empty at this point.
         */
        protected void customiseContextMenu(List<MenuItem> menuItems) {
            //default does nothing
        }

        @Override
        public void dispose() {
            // Releases the dependency on the selection after the base disposal.
            super.dispose();
            unbind(selectedOrder);
        }

    }

    /**
     * Right-aligns its cells and marks them with the in-market-invalid style class and a tooltip
     * when isInvalid holds.
     */
    private static class InMarketUnitsCellFactory implements Callback<TableColumn<Order, BigDecimal>, TableCell<Order, BigDecimal>> {
        @Override
        public TableCell<Order, BigDecimal> call(TableColumn<Order, BigDecimal> tableColumn) {
            return new AbstractTableCell<Order, BigDecimal>() {
                {
                    getStyleClass().add("right-align-cell");
                }

                @Override
                protected void updateItemEmpty() {
                    // Removing the class here keeps a reused empty cell from showing the marker it
                    // had for an earlier row.
                    super.updateItemEmpty();
                    StyleClassUtils.removeStyleClass(this, "in-market-invalid");
                }

                @Override
                protected void updateItemNotEmpty(@Nonnull BigDecimal value) {
                    // Both branches set or clear the class and tooltip together, because a reused
                    // cell carries over state from an earlier row.
                    if (isInvalid(value)) {
                        StyleClassUtils.addStyleClass(this, "in-market-invalid");
                        setTooltip(new Tooltip("No units in market"));
                    } else {
                        StyleClassUtils.removeStyleClass(this, "in-market-invalid");
                        setTooltip(null);
                    }
                    // The text is formatted the same way whether or not the value is flagged.
                    setText(Formats.UNITS_FORMAT.format(value));
                }

                private boolean isInvalid(BigDecimal value) {
                    // Only an exact numeric zero passes this check; signum treats 0.00 as zero, so
                    // it counts too.
                    if (value == null || value.signum() != 0) {
                        return false;
                    }
                    // This relies on the row item being present whenever a non-empty value is
                    // shown.
                    Order order = getRowItem();
                    // Only open orders of the standard style can be flagged.
                    if (order.orderStatusTypeProperty().getValue() != Order.OrderStatusType.OPEN || order.orderStyleTypeProperty().getValue() != Order.OrderStyleType.STANDARD) {
                        return false;
                    }
                    // For example, an open standard order with 0 units in market and two market
                    // orders is flagged, but the same order with 5 units in market, or with no
                    // market orders, is not.
                    return order.marketOrdersProperty().size() > 0;
                }
            };
        }
    }
}
