/*
 * Shows every order from the injected order data in a table, sorted by the columns the user picks
 * and split into pages. All orders go into a sorted list first, and a paging list is built over
 * that sorted list for the table to show, so the table never reorders its own items. The sorted
 * list's comparator is bound to a binding that is rebuilt from the table's sort order and each
 * column's sort direction. Each column carries a row comparator in its properties map and a
 * default-layout flag, and the context menu uses these flags to show all, reset or toggle columns.
 * The pagination buttons call into the paging list and take their enabled state and label from it,
 * and destroy undoes those bindings.
 */
package au.com.bravitro.trademax.client.widget.orderbook;

import au.com.bravitro.trademax.client.jfx.PagingTransformList;
import au.com.bravitro.trademax.client.jfx.SortedTransformList;
import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyStringObservable;
import au.com.bravitro.trademax.client.marketdata.ASXOrdersData;
import au.com.bravitro.trademax.client.marketdata.data.ASXOrderData;
import au.com.bravitro.trademax.client.marketdata.data.Side;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.Pagination;
import au.com.bravitro.trademax.client.util.Comparators;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.dionglobal.trademax.mdp.protocol.DTCapacityOfParticipantType;
import com.dionglobal.trademax.mdp.protocol.DTExchangeOrderType;
import com.dionglobal.trademax.mdp.protocol.DTMidTick;
import com.dionglobal.trademax.mdp.protocol.DTOrderType;
import com.dionglobal.trademax.mdp.protocol.DTTimeValidityUnit;
import com.dionglobal.trademax.mdp.protocol.DTTransactionType;
import com.google.inject.Inject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;

import javax.annotation.Nonnull;

/**
 * Holds the table, the full set of columns, and the sorted and paged lists for the life of the
 * widget; destroy releases the bindings made in the constructor.
 */
public class OrderBookWidget extends AbstractWidget
{
    /**
     * Built once by createOwnOrdersTable. Its column list changes at runtime through the context
     * menu, and its sort order list drives the comparator of sortedOrders.
     */
    private final TableView<ASXOrderData> ordersTable;

    /**
     * Every column created, shown or not, in creation order. That order sets the initial layout,
     * the Reset and Show All layouts, and the order of toggle items in the Columns menu. As a
     * field initializer it already exists when the constructor calls createOwnOrdersTable.
     */
    private final List<OrderBookWidget.TableColumnDescriptor> columnDescriptors = new ArrayList<>();

    /**
     * Read once in the shown code, as the starting page size for the paging list, so pages begin
     * at 100 rows.
     */
    private final IntegerProperty pageSize = new SimpleIntegerProperty(100);
    /**
     * Read once, as the starting page handed to the paging list.
     */
    private final IntegerProperty page = new SimpleIntegerProperty(0);

    /**
     * Navigation bar under the table; the constructor wires its four buttons and description label
     * to the paging list.
     */
    private final Pagination pagination = new Pagination();

    /**
     * Kept so destroy can unbind its comparator; set to null by destroy.
     */
    private SortedTransformList<ASXOrderData> sortedOrders;
    /**
     * The list the table actually shows; the button handlers read this field when they fire.
     */
    private PagingTransformList<ASXOrderData> pagedOrders;

    /**
     * Builds the table and pagination bar, places them in the widget, then puts the sorted list
     * and then the paged list over all orders and wires the pagination controls. The table must
     * exist before getSortedOrders runs, because the comparator binding listens to the table's
     * sort order list.
     */
    @Inject
    public OrderBookWidget(ASXOrdersData asxOrdersData)
    {
        super(WidgetType.WIDGET_ORDER_BOOK);

        BorderPane widget = new BorderPane();

        // Creating the table also fills columnDescriptors, which configureContextMenu reads later.
        ordersTable = createOwnOrdersTable();
        widget.setCenter(ordersTable);

        widget.setBottom(pagination);

        initWidget(widget);

        // A policy that does nothing and returns true reports a successful sort without touching
        // the table's items. The order comes from sortedOrders instead, whose comparator follows
        // the same sort order list, so the whole set is sorted before it is cut into pages.
        ordersTable.setSortPolicy(view -> true);

        // Sorting comes before paging, so each page holds rows that are already in sorted order,
        // rather than being sorted page by page.
        SortedTransformList<ASXOrderData> sortedOrders = getSortedOrders(asxOrdersData.getAllOrders(), ordersTable.getSortOrder());
        // Starts at whatever page and pageSize hold at this moment.
        PagingTransformList<ASXOrderData> pagedSortedOrders = new PagingTransformList<>(sortedOrders, page.get(), pageSize.get());

        /* bind paging controls */
        pagedSortedOrders.pageProperty().unbindBidirectional(page);
        pagedSortedOrders.pageSizeProperty().unbindBidirectional(pageSize);
        // Each navigation button is disabled while the matching page-availability property of the
        // paging list is false, and the binding updates the button as the list changes.
        pagination.firstPageButton.disableProperty().bind(Bindings.not(pagedSortedOrders.hasFirstPageProperty()));
        pagination.previousPageButton.disableProperty().bind(Bindings.not(pagedSortedOrders.hasPreviousPageProperty()));
        pagination.nextPageButton.disableProperty().bind(Bindings.not(pagedSortedOrders.hasNextPageProperty()));
        pagination.lastPageButton.disableProperty().bind(Bindings.not(pagedSortedOrders.hasLastPageProperty()));
        // The label text follows the paging list's own description of the current page.
        pagination.pageDescription.textProperty().bind(pagedSortedOrders.pageDescriptionProperty());

        // The table gets only the current page, not the full sorted list.
        ordersTable.setItems(pagedSortedOrders);

        // The local sortedOrders hides the field of the same name, so the field assignment below
        // needs the explicit this.
        this.pagedOrders = pagedSortedOrders;
        this.sortedOrders = sortedOrders;

        // These handlers read the pagedOrders field when clicked rather than holding on to the
        // local list.
        pagination.firstPageButton.setOnAction(event -> pagedOrders.firstPage());
        pagination.previousPageButton.setOnAction(event -> pagedOrders.previousPage());
        pagination.nextPageButton.setOnAction(event -> pagedOrders.nextPage());
        pagination.lastPageButton.setOnAction(event -> pagedOrders.lastPage());
    }

    /**
     * Undoes the bindings made in the constructor so the pagination controls stop following the
     * paging list, then drops both list references.
     */
    @Override
    public void destroy()
    {
        super.destroy();

        pagedOrders.pageProperty().unbindBidirectional(page);
        pagedOrders.pageSizeProperty().unbindBidirectional(pageSize);
        // Freezes the sorted list's comparator at its last value; from here on, sort order changes
        // no longer reach the list.
        sortedOrders.comparatorProperty().unbind();
        pagination.firstPageButton.disableProperty().unbind();
        pagination.previousPageButton.disableProperty().unbind();
        pagination.nextPageButton.disableProperty().unbind();
        pagination.lastPageButton.disableProperty().unbind();
        pagination.pageDescription.textProperty().unbind();

        pagedOrders = null;
        sortedOrders = null;
    }

    /**
     * Builds every column from the same recipe: a cell value factory that pulls one value or
     * property from the row, an optional cell factory for display, width limits, a descriptor
     * recording whether the column is shown by default, and in most cases a row comparator and a
     * header alignment. Only columns flagged as default are placed on the table, but all of them
     * stay in columnDescriptors for the context menu.
     */
    private TableView<ASXOrderData> createOwnOrdersTable()
    {
        TableView<ASXOrderData> table = new MyTableView<>();

        table.setFocusTraversable(false);

        // Market Id
        TableColumn<ASXOrderData, String> orderId = new TableColumn<>("Market Id");
        // Reads the order number through its getter and wraps it, unlike most later columns, which
        // hand the row's own property to the cell.
        orderId.setCellValueFactory(new ObservableValueFactory<ASXOrderData, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(ASXOrderData value)
            {
                return new ReadOnlyStringObservable(value.getOrderNumber());
            }
        });
        // Market Id is the first descriptor, so it is the leftmost column in the default, Reset
        // and Show All layouts.
        columnDescriptors.add(new TableColumnDescriptor(true, orderId));
        // Built from the plain getter to match the wrapped value; property-backed columns use
        // compObs with the property accessor instead.
        setOrderComparator(orderId, Comparators.comp(ASXOrderData::getOrderNumber));

        Styles.alignHeaderLeft(orderId);

        // Side of Transaction
        TableColumn<ASXOrderData, Side> bidAsk = new TableColumn<>("Side");
        bidAsk.setCellValueFactory(new ObservableValueFactory<ASXOrderData, Side>()
        {
            @Override
            protected ObservableValue<Side> getObservableValue(ASXOrderData value)
            {
                // Side is also read through its getter and wrapped, like Market Id.
                return new ReadOnlyObjectObservable<>(value.getSide());
            }
        });
        // EnumCellFactory renders the enum value, and the other enum-typed columns reuse the same
        // kind of factory.
        bidAsk.setCellFactory(new EnumCellFactory<>());
        // Equal minimum and maximum widths fix this column at 40, so it neither grows nor shrinks
        // with the table.
        bidAsk.setMaxWidth(40); bidAsk.setMinWidth(40);
        columnDescriptors.add(new TableColumnDescriptor(true, bidAsk));
        setOrderComparator(bidAsk, Comparators.comp(ASXOrderData::getSide));

        Styles.alignHeaderLeft(bidAsk);

        // Security and Exchange Code
        TableColumn<ASXOrderData, String> instrumentId = new TableColumn<>("Id");
        instrumentId.setPrefWidth(50); instrumentId.setMinWidth(40);
        instrumentId.setCellValueFactory(new ObservableValueFactory<ASXOrderData, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(ASXOrderData value)
            {
                // Returns the row's property itself, so the cell can follow changes to it.
                return value.securityAndExchangeCodeProperty();
            }
        });
        columnDescriptors.add(new TableColumnDescriptor(true, instrumentId));
        setOrderComparator(instrumentId, Comparators.compObs(ASXOrderData::securityAndExchangeCodeProperty));

        Styles.alignHeaderLeft(instrumentId);

        // Instrument Description
        TableColumn<ASXOrderData, String> description = new TableColumn<>("Desc");
        description.setMinWidth(180);
        description.setCellValueFactory(new ObservableValueFactory<ASXOrderData, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(ASXOrderData value)
            {
                return value.instrumentDescriptionProperty();
            }
        });
        columnDescriptors.add(new TableColumnDescriptor(true, description));
        setOrderComparator(description, Comparators.compObs(ASXOrderData::instrumentDescriptionProperty));

        Styles.alignHeaderLeft(description);

        //Order Type
        TableColumn<ASXOrderData, DTOrderType> orderType = new TableColumn<>("Order Type");
        orderType.setCellValueFactory(new ObservableValueFactory<ASXOrderData, DTOrderType>()
        {
            @Override
            protected ObservableValue<DTOrderType> getObservableValue(ASXOrderData value)
            {
                return value.orderTypeProperty();
            }
        });
        orderType.setCellFactory(new EnumCellFactory<>());
        orderType.setMinWidth(50);
        columnDescriptors.add(new TableColumnDescriptor(true, orderType));
        setOrderComparator(orderType, Comparators.compObs(ASXOrderData::orderTypeProperty));

        Styles.alignHeaderLeft(orderType);

        //Validity
        TableColumn<ASXOrderData, DTTimeValidityUnit> validity = new TableColumn<>("Validity");
        validity.setCellValueFactory(new ObservableValueFactory<ASXOrderData, DTTimeValidityUnit>()
        {
            @Override
            protected ObservableValue<DTTimeValidityUnit> getObservableValue(ASXOrderData value)
            {
                return value.timeValidityProperty();
            }
        });
        validity.setCellFactory(new EnumCellFactory<>());
        validity.setMinWidth(50);
        columnDescriptors.add(new TableColumnDescriptor(true, validity));
        setOrderComparator(validity, Comparators.compObs(ASXOrderData::timeValidityProperty));

        Styles.alignHeaderLeft(validity);

        //Market Place Quantity
        TableColumn<ASXOrderData, BigDecimal> quantity = new TableColumn<>("Market Place Qty");
        quantity.setCellValueFactory(new ObservableValueFactory<ASXOrderData, BigDecimal>()
        {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ASXOrderData value)
            {
                return value.marketPlaceQuantityProperty();
            }
        });
        // BigDecimalCellFactory formats the quantity columns; the price column uses its
        // priceCellFactory variant instead.
        quantity.setCellFactory(new BigDecimalCellFactory());
        quantity.setMinWidth(60);
        columnDescriptors.add(new TableColumnDescriptor(true, quantity));
        setOrderComparator(quantity, Comparators.compObs(ASXOrderData::marketPlaceQuantityProperty));

        // Numeric quantity headers are right-aligned, while text, enum and price headers are
        // left-aligned.
        Styles.alignHeaderRight(quantity);

        // Price OR Premium
        TableColumn<ASXOrderData, BigDecimal> premium = new TableColumn<>("Premium");
        premium.setCellValueFactory(new ObservableValueFactory<ASXOrderData, BigDecimal>()
        {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ASXOrderData value)
            {
                // The Premium column shows the row's price property.
                return value.priceProperty();
            }
        });
        premium.setCellFactory(BigDecimalCellFactory.priceCellFactory());
        premium.setMinWidth(50);
        columnDescriptors.add(new TableColumnDescriptor(true, premium));
        setOrderComparator(premium, Comparators.compObs(ASXOrderData::priceProperty));

        Styles.alignHeaderLeft(premium);

        TableColumn<ASXOrderData, String> exchangeClient = new TableColumn<>("Client");
        exchangeClient.setCellValueFactory(new ObservableValueFactory<ASXOrderData, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(ASXOrderData value)
            {
                return value.exchangeClientProperty();
            }
        });
        exchangeClient.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(true, exchangeClient));
        setOrderComparator(exchangeClient, Comparators.compObs(ASXOrderData::exchangeClientProperty));

        Styles.alignHeaderLeft(exchangeClient);

        TableColumn<ASXOrderData, String> customerInfo = new TableColumn<>("Info");
        customerInfo.setCellValueFactory(new ObservableValueFactory<ASXOrderData, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(ASXOrderData value)
            {
                return value.customerInfoProperty();
            }
        });
        customerInfo.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(true, customerInfo));
        setOrderComparator(customerInfo, Comparators.compObs(ASXOrderData::customerInfoProperty));

        Styles.alignHeaderLeft(customerInfo);

        TableColumn<ASXOrderData, String> exchangeInfo = new TableColumn<>("EI");
        exchangeInfo.setCellValueFactory(new ObservableValueFactory<ASXOrderData, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(ASXOrderData value)
            {
                return value.exchangeInfoProperty();
            }
        });
        exchangeInfo.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(true, exchangeInfo));
        setOrderComparator(exchangeInfo, Comparators.compObs(ASXOrderData::exchangeInfoProperty));

        Styles.alignHeaderLeft(exchangeInfo);

        TableColumn<ASXOrderData, String> reason = new TableColumn<>("Change Reason");
        reason.setCellValueFactory(new ObservableValueFactory<ASXOrderData, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(ASXOrderData value)
            {
                return value.changeReasonDescriptionProperty();
            }
        });
        reason.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(true, reason));
        setOrderComparator(reason, Comparators.compObs(ASXOrderData::changeReasonDescriptionProperty));

        Styles.alignHeaderLeft(reason);

        //Active
        TableColumn<ASXOrderData, Boolean> active = new TableColumn<>("Active");
        active.setCellValueFactory(new ObservableValueFactory<ASXOrderData, Boolean>()
        {
            @Override
            protected ObservableValue<Boolean> getObservableValue(ASXOrderData value)
            {
                return value.activeProperty();
            }
        });
        // Boolean columns render as centred check boxes, and none of them gets a header alignment
        // call.
        active.setCellFactory(column ->
        {
            CheckBoxTableCell<ASXOrderData, Boolean> cell = new CheckBoxTableCell<>();
            cell.setAlignment(Pos.CENTER);
            return cell;
        });
        active.setMinWidth(30);
        // Active is the first descriptor flagged false. It and every column after it stay hidden
        // until the user picks it from the Columns menu or chooses Show All.
        columnDescriptors.add(new TableColumnDescriptor(false, active));
        setOrderComparator(active, Comparators.compObs(ASXOrderData::activeProperty));

        //TransactionType
        TableColumn<ASXOrderData, DTTransactionType> transactionType = new TableColumn<>("Transaction Type");
        transactionType.setCellValueFactory(new ObservableValueFactory<ASXOrderData, DTTransactionType>()
        {
            @Override
            protected ObservableValue<DTTransactionType> getObservableValue(ASXOrderData value)
            {
                return value.transactionTypeProperty();
            }
        });
        transactionType.setCellFactory(new EnumCellFactory<>());
        transactionType.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(false, transactionType));
        setOrderComparator(transactionType, Comparators.compObs(ASXOrderData::transactionTypeProperty));

        Styles.alignHeaderLeft(transactionType);

        //Not Default
        TableColumn<ASXOrderData, String> orderOrigin = new TableColumn<>("Order Origin");
        orderOrigin.setCellValueFactory(new ObservableValueFactory<ASXOrderData, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(ASXOrderData value)
            {
                return value.orderOriginProperty();
            }
        });
        orderOrigin.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(false, orderOrigin));
        setOrderComparator(orderOrigin, Comparators.compObs(ASXOrderData::orderOriginProperty));

        Styles.alignHeaderLeft(orderOrigin);

        //Not Default
        TableColumn<ASXOrderData, String> intermediaryId = new TableColumn<>("Intermediary Id");
        intermediaryId.setCellValueFactory(new ObservableValueFactory<ASXOrderData, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(ASXOrderData value)
            {
                return value.intermediaryIdProperty();
            }
        });
        intermediaryId.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(false, intermediaryId));
        setOrderComparator(intermediaryId, Comparators.compObs(ASXOrderData::intermediaryIdProperty));

        Styles.alignHeaderLeft(intermediaryId);

        //ExecVenue
        TableColumn<ASXOrderData, String> executionVenueCode = new TableColumn<>("Exec Ven");
        executionVenueCode.setCellValueFactory(new ObservableValueFactory<ASXOrderData, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(ASXOrderData value)
            {
                return value.executionVenueCodeProperty();
            }
        });
        executionVenueCode.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(false, executionVenueCode));
        setOrderComparator(executionVenueCode, Comparators.compObs(ASXOrderData::executionVenueCodeProperty));

        Styles.alignHeaderLeft(executionVenueCode);

        //capacity of participant
        TableColumn<ASXOrderData, DTCapacityOfParticipantType> capacityOfParticipant = new TableColumn<>("Capacity");
        capacityOfParticipant.setCellValueFactory(new ObservableValueFactory<ASXOrderData, DTCapacityOfParticipantType>()
        {
            @Override
            protected ObservableValue<DTCapacityOfParticipantType> getObservableValue(ASXOrderData value)
            {
                return value.capacityOfParticipantProperty();
            }
        });
        capacityOfParticipant.setCellFactory(new EnumCellFactory<>());
        capacityOfParticipant.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(false, capacityOfParticipant));
        setOrderComparator(capacityOfParticipant, Comparators.compObs(ASXOrderData::capacityOfParticipantProperty));

        Styles.alignHeaderLeft(capacityOfParticipant);

        //Directed wholesale
        TableColumn<ASXOrderData, Boolean> directedWholesale = new TableColumn<>("DW");
        directedWholesale.setCellValueFactory(new ObservableValueFactory<ASXOrderData, Boolean>()
        {
            @Override
            protected ObservableValue<Boolean> getObservableValue(ASXOrderData value)
            {
                return value.directedWholesaleProperty();
            }
        });
        directedWholesale.setCellFactory(column ->
        {
            CheckBoxTableCell<ASXOrderData, Boolean> cell = new CheckBoxTableCell<>();
            cell.setAlignment(Pos.CENTER);
            return cell;
        });
        directedWholesale.setMinWidth(30);
        columnDescriptors.add(new TableColumnDescriptor(false, directedWholesale));
        setOrderComparator(directedWholesale, Comparators.compObs(ASXOrderData::directedWholesaleProperty));

        TableColumn<ASXOrderData, Date> expiryDate = new TableColumn<>("Expiry Date");
        expiryDate.setCellValueFactory(new ObservableValueFactory<ASXOrderData, Date>()
        {
            @Override
            protected ObservableValue<Date> getObservableValue(ASXOrderData value)
            {
                return value.expiryDateProperty();
            }
        });
        // Dates render with this day/month/year pattern through DateCellFactory.
        expiryDate.setCellFactory(new DateCellFactory<>("dd/MM/yyyy"));
        expiryDate.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(false, expiryDate));
        setOrderComparator(expiryDate, Comparators.compObs(ASXOrderData::expiryDateProperty));

        Styles.alignHeaderLeft(expiryDate);

        TableColumn<ASXOrderData, BigDecimal> displayQuantity = new TableColumn<>("Display Qty");
        displayQuantity.setCellValueFactory(new ObservableValueFactory<ASXOrderData, BigDecimal>()
        {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ASXOrderData value)
            {
                return value.displayQuantityProperty();
            }
        });
        displayQuantity.setCellFactory(new BigDecimalCellFactory());
        displayQuantity.setMinWidth(60);
        columnDescriptors.add(new TableColumnDescriptor(false, displayQuantity));
        setOrderComparator(displayQuantity, Comparators.compObs(ASXOrderData::displayQuantityProperty));

        Styles.alignHeaderRight(displayQuantity);

        TableColumn<ASXOrderData, BigDecimal> totalVolume = new TableColumn<>("Total Qty");
        totalVolume.setCellValueFactory(new ObservableValueFactory<ASXOrderData, BigDecimal>()
        {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ASXOrderData value)
            {
                return value.totalVolumeProperty();
            }
        });
        totalVolume.setCellFactory(new BigDecimalCellFactory());
        totalVolume.setMinWidth(60);
        columnDescriptors.add(new TableColumnDescriptor(false, totalVolume));
        setOrderComparator(totalVolume, Comparators.compObs(ASXOrderData::totalVolumeProperty));

        Styles.alignHeaderRight(totalVolume);

        TableColumn<ASXOrderData, BigDecimal> shortSellQuantity = new TableColumn<>("Short Sell Qty");
        shortSellQuantity.setCellValueFactory(new ObservableValueFactory<ASXOrderData, BigDecimal>()
        {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ASXOrderData value)
            {
                return value.shortSellQuantityProperty();
            }
        });
        shortSellQuantity.setCellFactory(new BigDecimalCellFactory());
        shortSellQuantity.setMinWidth(60);
        columnDescriptors.add(new TableColumnDescriptor(false, shortSellQuantity));
        setOrderComparator(shortSellQuantity, Comparators.compObs(ASXOrderData::shortSellQuantityProperty));

        Styles.alignHeaderRight(shortSellQuantity);

        TableColumn<ASXOrderData, BigDecimal> minimumExecutionQuantity = new TableColumn<>("MEQ");
        minimumExecutionQuantity.setCellValueFactory(new ObservableValueFactory<ASXOrderData, BigDecimal>()
        {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ASXOrderData value)
            {
                return value.minimumExecutionQuantityProperty();
            }
        });
        minimumExecutionQuantity.setCellFactory(new BigDecimalCellFactory());
        minimumExecutionQuantity.setMinWidth(60);
        columnDescriptors.add(new TableColumnDescriptor(false, minimumExecutionQuantity));
        setOrderComparator(minimumExecutionQuantity, Comparators.compObs(ASXOrderData::minimumExecutionQuantityProperty));

        Styles.alignHeaderRight(minimumExecutionQuantity);

        TableColumn<ASXOrderData, Boolean> singleFillMinimumQuantity = new TableColumn<>("Single Fill");
        singleFillMinimumQuantity.setCellValueFactory(new ObservableValueFactory<ASXOrderData, Boolean>()
        {
            @Override
            protected ObservableValue<Boolean> getObservableValue(ASXOrderData value)
            {
                return value.singleFillMinimumQuantityProperty();
            }
        });
        singleFillMinimumQuantity.setCellFactory(column ->
                                                 {
                                                     CheckBoxTableCell<ASXOrderData, Boolean> cell = new CheckBoxTableCell<>();
                                                     cell.setAlignment(Pos.CENTER);
                                                     return cell;
                                                 });
        singleFillMinimumQuantity.setMinWidth(30);
        columnDescriptors.add(new TableColumnDescriptor(false, singleFillMinimumQuantity));
        setOrderComparator(singleFillMinimumQuantity, Comparators.compObs(ASXOrderData::singleFillMinimumQuantityProperty));

        TableColumn<ASXOrderData, Boolean> preferenceOnly = new TableColumn<>("Pref Only");
        preferenceOnly.setCellValueFactory(new ObservableValueFactory<ASXOrderData, Boolean>()
        {
            @Override
            protected ObservableValue<Boolean> getObservableValue(ASXOrderData value)
            {
                return value.preferenceOnlyProperty();
            }
        });
        preferenceOnly.setCellFactory(column ->
                                      {
                                          CheckBoxTableCell<ASXOrderData, Boolean> cell = new CheckBoxTableCell<>();
                                          cell.setAlignment(Pos.CENTER);
                                          return cell;
                                      });
        preferenceOnly.setMinWidth(30);
        columnDescriptors.add(new TableColumnDescriptor(false, preferenceOnly));
        setOrderComparator(preferenceOnly, Comparators.compObs(ASXOrderData::preferenceOnlyProperty));

        TableColumn<ASXOrderData, DTMidTick> midTick = new TableColumn<>("Mid Tick");
        midTick.setCellValueFactory(new ObservableValueFactory<ASXOrderData, DTMidTick>()
        {
            @Override
            protected ObservableValue<DTMidTick> getObservableValue(ASXOrderData value)
            {
                return value.midTickProperty();
            }
        });
        midTick.setCellFactory(new EnumCellFactory<>());
        midTick.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(false, midTick));
        setOrderComparator(midTick, Comparators.compObs(ASXOrderData::midTickProperty));

        Styles.alignHeaderLeft(midTick);

        // This column's value is a whole list of flags per row, shown in one cell.
        TableColumn<ASXOrderData, List<DTExchangeOrderType>> exchangeOrderTypes = new TableColumn<>("Flags");
        exchangeOrderTypes.setCellValueFactory(new ObservableValueFactory<ASXOrderData, List<DTExchangeOrderType>>()
        {
            @Override
            protected ObservableValue<List<DTExchangeOrderType>> getObservableValue(ASXOrderData value)
            {
                return value.exchangeOrderTypesProperty();
            }
        });
        exchangeOrderTypes.setCellFactory(column -> {
            return new AbstractTableCell<ASXOrderData, List<DTExchangeOrderType>>()
            {
                @Override
                protected void updateItemNotEmpty(@Nonnull List<DTExchangeOrderType> item)
                {
                    // Joins the flags in list order, each converted to camel case by EnumUtil. For
                    // two flags the text is the first name, a comma and a space, then the second
                    // name; an empty list gives empty text.
                    StringBuilder sb = new StringBuilder();
                    for (DTExchangeOrderType dtExchangeOrderType : item)
                    {
                        // The builder is empty only before the first flag, so the separator goes
                        // before every flag except the first.
                        if (sb.length() > 0)
                        {
                            sb.append(", ");
                        }
                        sb.append(EnumUtil.getNameAsCamelCase(dtExchangeOrderType));
                    }
                    setText(sb.toString());
                }
            };
        });
        exchangeOrderTypes.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(false, exchangeOrderTypes));
        // Flags is unsortable and gets no row comparator. computeValue skips unsortable columns,
        // so this column adds nothing to the sort even if it ends up in the sort order.
        exchangeOrderTypes.setSortable(false);

        Styles.alignHeaderLeft(exchangeOrderTypes);

        TableColumn<ASXOrderData, String> clearingId = new TableColumn<>("Clearing Id");
        clearingId.setCellValueFactory(new ObservableValueFactory<ASXOrderData, String>()
        {
            @Override
            protected ObservableValue<String> getObservableValue(ASXOrderData value)
            {
                return value.clearingIdProperty();
            }
        });
        clearingId.setMinWidth(80);
        columnDescriptors.add(new TableColumnDescriptor(false, clearingId));
        setOrderComparator(clearingId, Comparators.compObs(ASXOrderData::clearingIdProperty));

        Styles.alignHeaderLeft(clearingId);

        // Collects the default descriptors in creation order, giving the twelve starting columns
        // from Market Id to Change Reason.
        List<TableColumn<ASXOrderData, ?>> columns = new ArrayList<>();
        for (TableColumnDescriptor columnDescriptor : columnDescriptors)
        {
            if (columnDescriptor.isDefaultColumn())
            {
                columns.add(columnDescriptor.getColumn());
            }
        }
        // setAll replaces the table's whole column list in a single change.
        table.getColumns().setAll(columns);

        return table;
    }

    /**
     * Adds one Columns submenu holding Show All, Reset and a toggle item for each of the seventeen
     * non-default columns, each labelled with the column's header text. Default columns get no
     * toggle, so this menu cannot hide them individually.
     */
    @Override
    public boolean configureContextMenu(ContextMenu menu)
    {
        MenuItem showAll = new MenuItem("Show All");
        showAll.setOnAction(event ->
                            {
                                // Replaces the columns with all twenty-nine in descriptor order,
                                // so any header reordering the user made is lost.
                                ordersTable.getColumns().setAll(columnDescriptors.stream().map(TableColumnDescriptor::getColumn).collect(Collectors.toList()));
                            });

        MenuItem reset = new MenuItem("Reset");
        reset.setOnAction(event ->
                          {
                              // Restores the twelve default columns in descriptor order and drops
                              // every optional one.
                              ordersTable.getColumns().setAll(columnDescriptors.stream().filter(TableColumnDescriptor::isDefaultColumn).map(TableColumnDescriptor::getColumn).collect(Collectors.toList()));
                          });

        // Show All and Reset come first, followed by the toggles in descriptor order.
        List<MenuItem> columnItems = new ArrayList<>(Arrays.asList(showAll, reset));
        columnItems.addAll(columnDescriptors.stream()
                               .filter(c -> !c.isDefaultColumn())
                               .map(c ->
                                    {
                                        MenuItem mi = new MenuItem(c.getColumn().getText());
                                        mi.setOnAction(event ->
                                                       {
                                                           // Each item closes over its own descriptor, so
                                                           // clicking it toggles only that column.
                                                           toggleColumn(c.getColumn());
                                                       });
                                        return mi;
                                    })
                               .collect(Collectors.toList()));

        Menu columns = new Menu("Columns");
        columns.getItems().addAll(columnItems);

        menu.getItems().add(columns);

        return true;
    }

    /**
     * Removes the column if it is shown, otherwise appends it at the right end, so a toggled
     * column comes back at the end rather than at its descriptor position. For example, hiding
     * Capacity from the Show All layout and toggling it back places it after Clearing Id.
     */
    private void toggleColumn(TableColumn<ASXOrderData, ?> column)
    {
        if (ordersTable.getColumns().contains(column))
        {
            ordersTable.getColumns().remove(column);
        }
        else
        {
            ordersTable.getColumns().add(column);
        }
    }

    /**
     * The widget offers no search.
     */
    @Override
    public boolean hasSearch()
    {
        return false;
    }

    /**
     * Builds the sorted list with the comparator computed from the current sort order, then binds
     * the list's comparator to the binding so later changes to the order or to a column's
     * direction re-sort the list. With an empty sort order, rows are ordered by order key alone.
     */
    private SortedTransformList<ASXOrderData> getSortedOrders(ObservableList<ASXOrderData> filteredOrders, ObservableList<TableColumn<ASXOrderData, ?>> sortOrder)
    {
        OrderBookWidget.ComparatorBinding comparatorBinding = new OrderBookWidget.ComparatorBinding(sortOrder);

        SortedTransformList<ASXOrderData> sortedFilteredOrders = new SortedTransformList<>(filteredOrders, comparatorBinding.get());

        // The list is already built with the binding's current value, so it has a comparator
        // before the binding takes over.
        sortedFilteredOrders.comparatorProperty().bind(comparatorBinding);

        return sortedFilteredOrders;
    }

    /**
     * Stores the comparator in the column's properties map under the key that
     * ComparatorBinding.computeValue looks up; a column with no entry is skipped when the
     * comparator is built.
     */
    private void setOrderComparator(TableColumn<?, ?> tableColumn, Comparator<ASXOrderData> comparator)
    {
        tableColumn.getProperties().put("row-comparator", comparator);
    }

    /**
     * Produces the row comparator for the current sort order. It marks itself invalid whenever a
     * column is added to or removed from that order, or any listed column changes its sort
     * direction, so the bound sorted list picks up a fresh comparator.
     */
    private static class ComparatorBinding extends ObjectBinding<Comparator<ASXOrderData>>
    {
        private final ObservableList<TableColumn<ASXOrderData, ?>> sortOrder;
        /**
         * Held in a field so the same listener instance can be removed later; a new lambda would
         * not match in removeListener.
         */
        private final InvalidationListener invalidationListener = observable -> invalidate();
        /**
         * Keeps a sort type listener on exactly the columns currently in the sort order: removed
         * columns lose it and added ones gain it. The whole change batch is walked before a single
         * invalidate, so several additions and removals in one change cause one recompute.
         */
        private final ListChangeListener<TableColumn<ASXOrderData, ?>> listChangeListener = c ->
        {
            boolean invalid = false;
            while (c.next())
            {
                if (c.wasRemoved())
                {
                    invalid = true;
                    for (TableColumn<ASXOrderData, ?> removed : c.getRemoved())
                    {
                        removed.sortTypeProperty().removeListener(invalidationListener);
                    }
                }
                if (c.wasAdded())
                {
                    invalid = true;
                    for (TableColumn<ASXOrderData, ?> added : c.getAddedSubList())
                    {
                        added.sortTypeProperty().addListener(invalidationListener);
                    }
                }
            }
            if (invalid)
            {
                invalidate();
            }
        };

        /**
         * Registers for list changes, then attaches to the columns already in the order, so those
         * columns also react to direction changes.
         */
        ComparatorBinding(ObservableList<TableColumn<ASXOrderData, ?>> sortOrder)
        {
            this.sortOrder = sortOrder;
            sortOrder.addListener(listChangeListener);
            for (TableColumn<ASXOrderData, ?> column : sortOrder)
            {
                column.sortTypeProperty().addListener(invalidationListener);
            }
        }

        /**
         * Detaches from the list and from each column still in it; the list listener already
         * detached any columns removed earlier.
         */
        @Override
        public void dispose()
        {
            super.dispose();
            sortOrder.removeListener(listChangeListener);
            for (TableColumn<ASXOrderData, ?> column : sortOrder)
            {
                column.sortTypeProperty().removeListener(invalidationListener);
            }
        }

        /**
         * Walks the sort order from first to last and chains each column's comparator as the next
         * tie-breaker, reversing descending columns. For example, Side ascending then Premium
         * descending compares by side, then by price from high to low for equal sides, then by
         * order key.
         */
        @Override
        protected Comparator<ASXOrderData> computeValue()
        {
            Comparator<ASXOrderData> combined = null;
            for (TableColumn<ASXOrderData, ?> column : sortOrder)
            {
                // Columns with no sort type, or marked unsortable, add nothing to the chain.
                if (column.getSortType() != null && column.isSortable())
                {
                    // Unchecked cast; in the shown code only setOrderComparator writes this key,
                    // and it always stores a Comparator of ASXOrderData.
                    Comparator<ASXOrderData> o = (Comparator<ASXOrderData>) column.getProperties().get("row-comparator");
                    if (o != null)
                    {
                        Comparator<ASXOrderData> c = null;
                        // Any sort type not matched here leaves c null, and the null check below
                        // keeps it out of the chain.
                        switch (column.getSortType())
                        {
                        case ASCENDING:
                            c = o;
                            break;
                        case DESCENDING:
                            c = o.reversed();
                            break;
                        }
                        if (c != null)
                        {
                            if (combined == null)
                            {
                                combined = c;
                            }
                            else
                            {
                                // thenComparing consults c only when every earlier comparator in
                                // the chain returned zero.
                                combined = combined.thenComparing(c);
                            }
                        }
                    }
                }
            }

            // ties are broken by the order key
            return combined != null ? combined.thenComparing(ASXOrderData::getOrderKey) : Comparator.comparing(ASXOrderData::getOrderKey);
        }
    }

    /**
     * Pairs a column with whether it belongs to the default layout. A list of these fixes the
     * column order for the initial layout, Reset, Show All and the Columns menu.
     */
    private static class TableColumnDescriptor
    {
        private final boolean defaultColumn;
        private final TableColumn<ASXOrderData, ?> column;

        private TableColumnDescriptor(boolean defaultColumn, TableColumn<ASXOrderData, ?> column)
        {
            this.defaultColumn = defaultColumn;
            this.column = column;
        }

        public boolean isDefaultColumn()
        {
            return defaultColumn;
        }

        public TableColumn<ASXOrderData, ?> getColumn()
        {
            return column;
        }
    }
}
