/*
 * Builds the cancel-orders pad screen: a form with instruction, placer, taken-by, order method and
 * placed-time fields above a sortable table of orders, whose tab title shows the row count. The
 * constructor loads and binds the FXML layout first. It then wraps the placer and taken-by text
 * fields in suggest boxes, sets up the order method choices and the table columns, and stamps the
 * placed time through the time aspect. A presenter feeds rows through setItems, supplies
 * suggest-box search categories, reads the form through the getters and receives the close and
 * cancel clicks. destroy releases both suggest boxes, so it has to be the last call that touches
 * them.
 */
package au.com.bravitro.trademax.client.widget.orderpad.cancel;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyObjectObservable;
import au.com.bravitro.trademax.client.orders.HasOrderLegs;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.orders.OrderLegBrokerage;
import au.com.bravitro.trademax.client.orders.TimeValidityAndExpiryDate;
import au.com.bravitro.trademax.client.search.TakenBySuggestBoxSearch;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.CompactDateCellFactory;
import au.com.bravitro.trademax.client.support.cell.OrderPriceCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.util.Comparators;
import au.com.bravitro.trademax.client.widget.common.cell.AccountCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.ClientOrderTypeCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.InstructionInfoCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.LegsCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.OrderLegBrokerageCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.UserCellFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ComplianceView;
import au.com.bravitro.trademax.client.widget.orders.OrderExchangeMarketCell;
import au.com.bravitro.trademax.client.widget.orders.OrderStatusCellFactory;
import au.com.bravitro.trademax.client.widget.orders.OrderUnitsCellFactory;
import au.com.bravitro.trademax.client.widget.orders.RestingExchangeMarketsCellFactory;
import au.com.bravitro.trademax.client.widget.orders.SideAndTransactionTypeCellFactory;
import au.com.bravitro.trademax.client.widget.orders.TimeValidityAndExpiryDateCellFactory;
import au.com.bravitro.trademax.client.widget.orders.UnitsMultiLineData;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class CancelOrdersPadView extends AbstractFXView<CancelOrdersPadPresenter> implements ComplianceView {

    @FXML
    private Button closeButton;

    @FXML
    private TextField opInstruction;

    @FXML
    private ComboBox<OrderMethodTypeProxy> orderMethod;

    @FXML
    private TextField placer;

    @FXML
    private TextField takenBy;

    @FXML
    private Button cancelOrdersButton;

    @FXML
    private DateTextField placedDateTime;

    /**
     * Rows arrive through setItems. The columns are wired once in configureOrdersTable, and the
     * default sort puts the newest timestamp first.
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

    @FXML
    protected TableColumn<Order, BigDecimal> filledTodayColumn;

    @FXML
    protected TableColumn<Order, HasOrderLegs> instrumentColumn;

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
    protected TableColumn<Order, Order> exchangeMarketColumn;

    @FXML
    protected TableColumn<Order, String> currencyCodeColumn;

    @FXML
    protected TableColumn<Order, String> settlementCurrencyCodeColumn;

    @FXML
    protected TableColumn<Order, List<OrderLegBrokerage>> brokerageColumn;

    @FXML
    protected TableColumn<Order, String> orderOriginColumn;

    @FXML
    protected Tab ordersTab;

    /**
     * Passed to the status and instruction-info cell factories when the table is configured.
     */
    private final AppContext appContext;

    /**
     * Starts at zero. After setItems it follows the size of the displayed list, which gives the
     * tab title its count.
     */
    private final IntegerProperty ordersCount = new SimpleIntegerProperty(0);

    /**
     * Wraps the injected takenBy text field. destroy sets this field to null, so any later call
     * that reads or feeds it fails with a NullPointerException.
     */
    private SuggestBox<UserProxy> takenBySuggestBox;

    private SuggestBox<String> placerSuggestBox;

    /**
     * Describes the Date constructor call made in the constructor. ajc$preClinit assigns it from
     * the static initializer, and the constructor uses it to build the join point handed to the
     * time aspect.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        // Runs once at class load, so ajc$tjp_0 is set before the first constructor needs it.
        ajc$preClinit();
    }

    @Inject
    public CancelOrdersPadView(AppContext appContext) {
        // Loading and binding the layout must come first: it injects the @FXML fields, and each
        // step below dereferences at least one of them.
        initWidget(FXBinder.createAndBindUi(this));
        this.appContext = appContext;
        // Built around the injected takenBy field with selection not forced. Its search categories
        // are set only later, through setTakenBySearches.
        this.takenBySuggestBox =
            new SuggestBoxBuilder(takenBy)
                .visibleSuggestions(15)
                .minimumNumberOfCharacters(1)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .forceSelection(false)
                .build();

        // Same settings as the taken-by box, around the placer field. Its categories come from
        // setPlacerSearches.
        this.placerSuggestBox = new SuggestBoxBuilder(placer)
            .visibleSuggestions(15)
            .minimumNumberOfCharacters(1)
            .popupSuggestionsDisplay()
            .buildDisplay()
            .forceSelection(false)
            .build();

        // configureOrderMethod selects the first enum value. The PHONE assignment at the end of
        // the constructor then replaces that choice, so PHONE is the starting method.
        configureOrderMethod();
        this.configureOrdersTable();
        // The format is set before the value, so the initial placed time is shown to the minute as
        // day/month/two-digit year, hours:minutes.
        placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));

        // the "new Date()" call is routed through TimeProviderAspect, which shifts it to server time
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, null);
        // The closure carries this view and the join point, and the aspect decides how to run it
        // and which Date to return. The cast is needed because the aspect returns Object.
        placedDateTime.setDateValue((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
            new CancelOrdersPadView$AjcClosure1(new Object[]{this, point}).linkClosureAndJoinPoint(4096)
        ));
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);
    }

    /**
     * Wires each column's value source and renderer, plus sorting and header alignment for most
     * columns, then sets the default sort. Most value factories return the order's own properties
     * or bindings, so cells follow live order changes. Columns whose renderer needs the whole
     * order get the order wrapped in a ReadOnlyObjectObservable.
     */
    private void configureOrdersTable() {
        // The order id is wrapped in a fresh SimpleIntegerProperty, so this cell does not follow
        // later id changes. Sorting compares the ids as ints.
        orderColumn.setCellValueFactory(cd -> new SimpleIntegerProperty(cd.getValue().getId()));
        orderColumn.setCellFactory((Callback) new PlainNumberCellFactory());
        orderColumn.setComparator(Comparators.compInt(Number::intValue));
        Styles.alignHeaderLeft(orderColumn);

        sideColumn.setCellValueFactory(new ObservableValueFactory<Order, Order.SideAndTransactionType>() {
            @Override
            protected ObservableValue<Order.SideAndTransactionType> getObservableValue(Order item) {
                return item.sideAndTransactionTypeProperty();
            }
        });
        sideColumn.setCellFactory(new SideAndTransactionTypeCellFactory<>());
        sideColumn.setComparator(Comparators.compObs(Order.SideAndTransactionType::orderSideProperty));
        Styles.alignHeaderLeft(sideColumn);

        instrumentColumn.setCellValueFactory(new ObservableValueFactory<Order, HasOrderLegs>() {
            @Override
            protected ObservableValue<HasOrderLegs> getObservableValue(Order item) {
                // LegsCellFactory renders from the whole order, so the order itself is exposed as
                // a read-only observable value.
                return new ReadOnlyObjectObservable<>(item);
            }
        });
        instrumentColumn.setCellFactory(new LegsCellFactory<>());
        // Sorts only by the security code of the first leg. An order with no legs counts as null
        // and comes before any order that has a code. Example: first-leg codes AAA and BHP sort
        // AAA then BHP ascending, and a leg-less order goes ahead of both.
        instrumentColumn.setComparator((s1, s2) -> {
            var legs1 = s1.getLegs();
            var legs2 = s2.getLegs();
            var s1Code = !legs1.isEmpty() ? legs1.get(0).getSecurityCode() : null;
            var s3Code = !legs2.isEmpty() ? legs2.get(0).getSecurityCode() : null;

            if (s1Code == null && s3Code == null) return 0;
            if (s1Code == null) return -1;
            if (s3Code == null) return 1;

            return s1Code.compareTo(s3Code);
        });
        Styles.alignHeaderLeft(instrumentColumn);

        exchangeMarketColumn.setCellValueFactory(cd -> cd.getValue().exchangeMarketBinding());
        exchangeMarketColumn.setCellFactory(cell -> new OrderExchangeMarketCell<>());
        exchangeMarketColumn.setComparator(Comparators.compObs(Order::exchangeMarketProperty));
        Styles.alignHeaderLeft(exchangeMarketColumn);

        unitsColumn.setCellValueFactory(cd -> cd.getValue().unitsMultiLineDataBinding());
        unitsColumn.setCellFactory(new OrderUnitsCellFactory<>());
        unitsColumn.setComparator(Comparators.comp(UnitsMultiLineData::getUnits));
        Styles.alignHeaderRight(unitsColumn);

        priceColumn.setCellValueFactory(new ObservableValueFactory<Order, OrderPriceCellFactory.Price>() {
            @Override
            protected ObservableValue<OrderPriceCellFactory.Price> getObservableValue(Order item) {
                return item.orderPriceBindingProperty();
            }
        });
        priceColumn.setCellFactory((Callback) new OrderPriceCellFactory());
        priceColumn.setComparator(Comparators.comp(OrderPriceCellFactory.Price::getPrice));
        Styles.alignHeaderRight(priceColumn);

        averagePriceColumn.setCellValueFactory(new ObservableValueFactory<Order, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(Order item) {
                return item.averagePriceProperty();
            }
        });
        // The pattern prints at most two decimal places and drops trailing zeros, so 3.14159 shows
        // as 3.14 and 2.50 as 2.5.
        averagePriceColumn.setCellFactory(new BigDecimalCellFactory(new DecimalFormat("#.##")));
        // nullsLast puts orders without an average price after priced ones in ascending order. The
        // remaining BigDecimal values compare by numeric value.
        averagePriceColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        Styles.alignHeaderRight(averagePriceColumn);

        orderTypeColumn.setCellValueFactory(new ObservableValueFactory<>() {
            @Override
            protected ObservableValue<ClientOrderTypeCellFactory.ExchangeMarketAndOrderType> getObservableValue(Order item) {
                return item.clientOrderTypeBinding();
            }
        });
        orderTypeColumn.setCellFactory(new ClientOrderTypeCellFactory<>());
        orderTypeColumn.setComparator(Comparators.comp(ClientOrderTypeCellFactory.ExchangeMarketAndOrderType::getOrderType));
        Styles.alignHeaderLeft(orderTypeColumn);

        timeValidityColumn.setCellValueFactory(new ObservableValueFactory<Order, TimeValidityAndExpiryDate>() {
            @Override
            protected ObservableValue<TimeValidityAndExpiryDate> getObservableValue(Order item) {
                return item.timeValidityAndExpiryDateProperty();
            }
        });
        timeValidityColumn.setCellFactory(new TimeValidityAndExpiryDateCellFactory<>());
        timeValidityColumn.setComparator(Comparators.compObs(TimeValidityAndExpiryDate::timeValidityTypeProperty));
        Styles.alignHeaderLeft(timeValidityColumn);

        orderStatusColumn.setCellValueFactory(cd -> cd.getValue().orderStatusBinding());
        orderStatusColumn.setCellFactory(new OrderStatusCellFactory<>(appContext));
        orderStatusColumn.setComparator(Comparators.compObs(Order::orderStatusTypeProperty));
        Styles.alignHeaderLeft(orderStatusColumn);

        userColumn.setCellValueFactory(new ObservableValueFactory<Order, Order>() {
            @Override
            protected ObservableValue<Order> getObservableValue(Order item) {
                return new ReadOnlyObjectObservable<>(item);
            }
        });
        userColumn.setCellFactory(new UserCellFactory<>());
        // User sorting uses the user name first and breaks ties with the iamUserName property.
        userColumn.setComparator(Comparators.compObs(Order::userNameProperty).thenObs(Order::iamUserNameProperty));
        Styles.alignHeaderLeft(userColumn);

        accountColumn.setCellValueFactory(new ObservableValueFactory<Order, Order>() {
            @Override
            protected ObservableValue<Order> getObservableValue(Order item) {
                return new ReadOnlyObjectObservable<>(item);
            }
        });
        accountColumn.setCellFactory(new AccountCellFactory<>());
        accountColumn.setComparator(Comparators.compObs(Order::accountNumberProperty));
        Styles.alignHeaderLeft(accountColumn);

        filledUnitsColumn.setCellValueFactory(new ObservableValueFactory<Order, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(Order item) {
                return item.filledUnitsProperty();
            }
        });
        filledUnitsColumn.setCellFactory(new BigDecimalCellFactory());
        filledUnitsColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        Styles.alignHeaderRight(filledUnitsColumn);

        // The loaded layout may leave out this column. In that case it stays unconfigured, and it
        // gets no header alignment here either way.
        if (filledTodayColumn != null) {
            filledTodayColumn.setCellValueFactory(new ObservableValueFactory<Order, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(Order item) {
                    return item.filledTodayProperty();
                }
            });
            filledTodayColumn.setCellFactory(new BigDecimalCellFactory());
            filledTodayColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        }

        restingExchangeMarketColumn.setCellValueFactory(cd -> cd.getValue().restingExchangeMarketsBinding());
        restingExchangeMarketColumn.setCellFactory(new RestingExchangeMarketsCellFactory<>());
        // The resting markets are a set with no comparator, so sorting on this column is turned
        // off.
        restingExchangeMarketColumn.setSortable(false);
        Styles.alignHeaderLeft(restingExchangeMarketColumn);

        crossReferenceColumn.setCellValueFactory(new ObservableValueFactory<Order, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(Order item) {
                return item.clientReferenceProperty();
            }
        });
        // No cell factory is set, so the table's default cell shows the client reference text.
        // Orders without one sort last.
        crossReferenceColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        Styles.alignHeaderLeft(crossReferenceColumn);

        orderTimestampColumn.setCellValueFactory(new ObservableValueFactory<Order, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(Order item) {
                return item.orderTimestampProperty();
            }
        });
        // The raw Callback cast fits the factory to the column type. The factory gets a full
        // date-time pattern and a time-only pattern.
        orderTimestampColumn.setCellFactory((Callback) new CompactDateCellFactory("dd/MM/yy HH:mm", "HH:mm"));
        orderTimestampColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        Styles.alignHeaderLeft(orderTimestampColumn);

        infoColumn.setCellValueFactory(new ObservableValueFactory<Order, Order>() {
            @Override
            protected ObservableValue<Order> getObservableValue(Order item) {
                return item.instructionInfoBinding();
            }
        });
        // Cells render from the instruction-info binding. The column has no comparator and cannot
        // be sorted.
        infoColumn.setCellFactory(new InstructionInfoCellFactory<Order>(appContext, false));
        infoColumn.setSortable(false);
        Styles.alignHeaderLeft(infoColumn);

        currencyCodeColumn.setCellValueFactory(new ObservableValueFactory<Order, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(Order item) {
                // The raw ObservableValue cast adapts the property's declared type to
                // ObservableValue<String>. The settlement currency and order origin columns use
                // the same cast.
                return (ObservableValue) item.currencyCodeProperty();
            }
        });
        currencyCodeColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        Styles.alignHeaderLeft(currencyCodeColumn);

        settlementCurrencyCodeColumn.setCellValueFactory(new ObservableValueFactory<Order, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(Order item) {
                return (ObservableValue) item.settlementCurrencyCodeProperty();
            }
        });
        settlementCurrencyCodeColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        Styles.alignHeaderLeft(settlementCurrencyCodeColumn);

        // Skipped when the layout has no brokerage column.
        if (brokerageColumn != null) {
            brokerageColumn.setCellValueFactory(new ObservableValueFactory<Order, List<OrderLegBrokerage>>() {
                @Override
                protected ObservableValue<List<OrderLegBrokerage>> getObservableValue(Order order) {
                    // Collects each leg's brokerage, in leg order, into a list built afresh from
                    // the legs present when the cell value is requested.
                    return new ReadOnlyObjectObservable<>(order.getLegs().stream().map(OrderLeg::getBrokerage).collect(Collectors.toList()));
                }
            });
            brokerageColumn.setCellFactory(new OrderLegBrokerageCellFactory<>());
            // Sorting compares the text that listToString produces for each list, so rows are
            // ordered by that text, not by amounts.
            brokerageColumn.setComparator(Comparator.comparing(OrderLegBrokerageCellFactory::listToString));
        }

        orderOriginColumn.setCellValueFactory(new ObservableValueFactory<Order, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(Order item) {
                return (ObservableValue) item.orderOriginProperty();
            }
        });
        orderOriginColumn.setComparator(Comparator.nullsLast(Comparator.naturalOrder()));
        Styles.alignHeaderLeft(orderOriginColumn);

        // Clearing first leaves the timestamp column as the only sort key. Descending puts the
        // newest orders at the top.
        ordersTable.getSortOrder().clear();
        ordersTable.getSortOrder().add(orderTimestampColumn);
        orderTimestampColumn.setSortType(TableColumn.SortType.DESCENDING);
    }

    /**
     * Replaces the table rows and rebinds the row count and tab title to the new list. Example:
     * three orders give the tab text Orders (3), and adding a fourth through the table's
     * observable list updates it to Orders (4).
     */
    protected void setItems(List<Order> items) {
        // FXCollections.observableList wraps the given list rather than copying it. Changes made
        // through the wrapper show in the caller's list, but changes made directly to the caller's
        // list are not reported, so the count would not follow them.
        ObservableList<Order> observableList = FXCollections.observableList(items);
        ordersTable.setItems(observableList);
        // Unbinding first releases the size binding to any previous list before binding to the new
        // one.
        ordersCount.unbind();
        ordersCount.bind(Bindings.size(observableList));

        ordersTab.textProperty().unbind();
        ordersTab.textProperty().bind(Bindings.concat("Orders (", ordersCount, ")"));
    }

    /**
     * Fills the combo with each OrderMethodTypeProxy value and displays them through
     * EnumStringConverter. The raw cast fits the converter to the combo's type. Selecting index
     * zero relies on the enum having at least one value.
     */
    private void configureOrderMethod() {
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        orderMethod.setConverter((StringConverter) new EnumStringConverter());
        orderMethod.getSelectionModel().select(0);
    }

    public void initFocus() {
        placer.requestFocus();
    }

    /**
     * Forwards the close click to the presenter, which decides how the pad closes.
     */
    public void onClose(ActionEvent actionEvent) {
        getPresenter().close();
    }

    @FXML
    public void onCancelOrders(ActionEvent actionEvent) {
        // The presenter then reads the form through the getters below and uses the button state to
        // manage both buttons.
        getPresenter().cancelOrders();
    }

    @Override
    public UserProxy getTakenBy() {
        // Reads the selected user straight from the taken-by suggest box. This fails after
        // destroy.
        return takenBySuggestBox.getSelectedObject();
    }

    @Override
    public void setTakenBy(UserProxy value) {
        // A null user clears the selection. Otherwise the user is wrapped in a TakenBySuggestion,
        // with 0 passed as its second argument.
        takenBySuggestBox.setSelectedSuggestion(
            value != null ? new TakenBySuggestBoxSearch.TakenBySuggestion(value, 0) : null
        );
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

    /**
     * Builds a new ButtonState over the close and cancel buttons on each call, so callers never
     * share one instance.
     */
    public ButtonState getButtonState() {
        return new ButtonState(closeButton, cancelOrdersButton);
    }

    @Override
    public void setTakenBySearches(List<SuggestBoxSearchCategory<UserProxy>> categories) {
        takenBySuggestBox.setSearches(categories);
    }

    @Override
    public void setPlacerSearches(List<SuggestBoxSearchCategory<String>> categories) {
        this.placerSuggestBox.setSearches(categories);
    }

    /**
     * Releases both suggest boxes, then drops the references. After this, getTakenBy, setTakenBy
     * and the two search setters must not be called.
     */
    public void destroy() {
        this.takenBySuggestBox.destroy();
        this.placerSuggestBox.destroy();
        this.takenBySuggestBox = null;
        this.placerSuggestBox = null;
    }

    /**
     * This is the body the around closure runs: a plain Date for the current local time, which
     * TimeProviderAspect receives through the closure. The view and join point arguments are not
     * used here.
     */
    static final Date init$_aroundBody0(CancelOrdersPadView view, JoinPoint point) {
        return new Date();
    }

    /**
     * Builds the static join point describing the Date constructor call made in the constructor
     * and stores it in ajc$tjp_0.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("CancelOrdersPadView.java", CancelOrdersPadView.class);
        ajc$tjp_0 = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""),
                196);
    }

}
