/*
 * Shows the selected instrument's dividend history in a sortable table, with CSV export and an
 * option to follow instrument selections made elsewhere in the same window. When the base class
 * reports a new instrument, onInstrumentChanged cancels any pending request, empties and disables
 * the table, and fires a company-context request whose success handler fills the table sorted by
 * record date. Column order and the link setting live in the widget context: onInit reads them and
 * widgetContextWillSave writes them back. Instrument-selected events arrive over the event bus
 * only between viewDidShow and viewDidHide, and change the context's instrument only while the
 * Linked item is selected.
 */
package au.com.bravitro.trademax.client.widget.dividends;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.company.DividendProxy;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.NumberStringCellFactory;
import au.com.bravitro.trademax.client.support.cell.StringCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.support.table.export.PropertyBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class DividendsWidget extends AbstractWidgetWithInstrumentSearch {

    /**
     * Flag name kept in the widget context while the Linked item is selected; onInit reads it and
     * widgetContextWillSave sets or removes it.
     */
    private static final String LINKED_TO_INSTRUMENT_SELECTION = "HISTORICAL_DIVIDENDS_WIDGET_LINKED";

    @FXML TableColumn<DividendProxy, String> exDividendDateColumn;
    @FXML Button exportToExcelButton;
    @FXML TableView<DividendProxy> dividendsTable;
    @FXML TableColumn<DividendProxy, BigDecimal> amountColumn;
    @FXML TableColumn<DividendProxy, String> frankedColumn;
    @FXML TableColumn<DividendProxy, String> recordDateColumn;
    @FXML TableColumn<DividendProxy, String> paymentDateColumn;
    @FXML TableColumn<DividendProxy, String> dividendTypeColumn;
    @FXML TableColumn<DividendProxy, String> notesColumn;

    private final Provider<CompanyContext> companyContextProvider;
    /**
     * Handle of the latest dividend request; it is cancelled before a new request is fired and
     * when the instrument becomes null.
     */
    private RequestHandle requestHandle;
    private final EventBus eventBus;
    private final CsvExporter csvExporter;
    private final TableColumnOrderManager tableColumnOrderManager;

    /**
     * A single menu item whose selection controls both event linking and the saved flag.
     */
    private final RadioMenuItem linkedToInstrumentSelectionRadio = new RadioMenuItem("Linked");

    // join points of the calendar creations advised by TimeProviderAspect
    private static JoinPoint.StaticPart toDateStaticPart;
    private static JoinPoint.StaticPart fromDateStaticPart;

    static {
        // Builds the static descriptors for the two calendar constructions; initDateRange wraps
        // each one in a runtime join point before handing it to the aspect.
        Factory factory = new Factory("DividendsWidget.java", DividendsWidget.class);
        toDateStaticPart = factory.makeSJP("constructor-call",
                factory.makeConstructorSig("1", "java.util.GregorianCalendar", "", "", ""), 108);
        fromDateStaticPart = factory.makeSJP("constructor-call",
                factory.makeConstructorSig("1", "java.util.GregorianCalendar", "", "", ""), 110);
    }

    @Inject
    public DividendsWidget(Provider<ClientContext> clientContextProvider,
            InstrumentSubscriptionManager instrumentSubscriptionManager,
            Provider<CompanyContext> companyContextProvider, EventBus eventBus, CsvExporter csvExporter,
            @Named("DefaultTableColumnOrderManager") TableColumnOrderManager tableColumnOrderManager) {
        super(WidgetType.WIDGET_DIVIDENDS, clientContextProvider, instrumentSubscriptionManager);
        this.companyContextProvider = companyContextProvider;
        this.eventBus = eventBus;
        this.csvExporter = csvExporter;
        this.tableColumnOrderManager = tableColumnOrderManager;
        // Binding the FXML view has to come first, because the annotated table, column and button
        // fields are only used after this call fills them.
        initWidget(FXBinder.createAndBindUi(this));

        // The subtitle follows the selected instrument's description until destroy unbinds it.
        getSubTitleProperty().bind(selectedInstrumentDescriptionProperty());
        initTableColumns();

        dividendsTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        initDateRange();

        // The export button tracks replacement of the items list, not edits inside it: setting a
        // null or empty list disables it, and the success handler's non-empty list enables it.
        dividendsTable.itemsProperty().addListener(
                (observableValue, oldValue, newValue) -> exportToExcelButton.setDisable(newValue == null || newValue.size() == 0));
    }

    private void initDateRange() {
        // Each calendar comes from TimeProviderAspect's serverTimeOffsetGregorian, which receives
        // a closure holding this widget and the join point; when the closure runs it calls
        // createToDateCalendar, and the result is cast back to GregorianCalendar.
        JoinPoint toDatePoint = Factory.makeJP(toDateStaticPart, this, null);
        GregorianCalendar toDate = (GregorianCalendar) TimeProviderAspect.aspectOf().serverTimeOffsetGregorian(
                new DividendsWidgetToDateClosure(new Object[] { this, toDatePoint }).linkClosureAndJoinPoint(4096));
        // add carries into larger fields, so day 20 of a 30-day month plus 30 days lands on day 20
        // of the following month.
        toDate.add(GregorianCalendar.DAY_OF_MONTH, 30); // move 30 days forward
        JoinPoint fromDatePoint = Factory.makeJP(fromDateStaticPart, this, null);
        GregorianCalendar fromDate = (GregorianCalendar) TimeProviderAspect.aspectOf().serverTimeOffsetGregorian(
                new DividendsWidgetFromDateClosure(new Object[] { this, fromDatePoint }).linkClosureAndJoinPoint(4096));
        // The from-date is three years back, so the range runs from three years before the
        // returned time to 30 days after it.
        fromDate.add(GregorianCalendar.YEAR, -3);
    }

    /**
     * Reached in the shown code only through DividendsWidgetToDateClosure.run, which passes the
     * widget and join point it was built with; returns a calendar for the current time in the
     * default zone.
     */
    static final GregorianCalendar createToDateCalendar(DividendsWidget widget, JoinPoint point) {
        return new GregorianCalendar();
    }

    /**
     * The from-date counterpart, reached through DividendsWidgetFromDateClosure.run and built the
     * same way.
     */
    static final GregorianCalendar createFromDateCalendar(DividendsWidget widget, JoinPoint point) {
        return new GregorianCalendar();
    }

    /**
     * Each column's value factory returns the proxy's own observable property, so a change to that
     * property shows in its row without resetting the items.
     */
    private void initTableColumns() {
        // set up the amount column
        amountColumn.setCellValueFactory(new ObservableValueFactory<DividendProxy, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(DividendProxy value) {
                return value.amountProperty();
            }
        });
        // Amounts use two fixed decimals with grouping; for example, 1234.5 shows as 1,234.50.
        amountColumn.setCellFactory(new BigDecimalCellFactory("#,##0.00"));
        Styles.alignHeaderRight(amountColumn);

        // set up the franked column
        frankedColumn.setCellValueFactory(new ObservableValueFactory<DividendProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(DividendProxy value) {
                return value.frankedPercentageProperty();
            }
        });
        // Franking percentages are strings shown with up to two decimals, so 42.857 shows as 42.86
        // and 100 as 100; the comparator set next replaces the default string comparison for
        // sorting.
        frankedColumn.setCellFactory(new NumberStringCellFactory(new DecimalFormat("#.##")));
        frankedColumn.setComparator(new NumberStringCellFactory.NumberStringComparator());
        Styles.alignHeaderRight(frankedColumn);

        // set up the record date column
        recordDateColumn.setCellValueFactory(new ObservableValueFactory<DividendProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(DividendProxy value) {
                return value.recordDateProperty();
            }
        });
        // The date columns hold strings, so sorting on them uses plain string order.
        recordDateColumn.setCellFactory(new StringCellFactory());
        Styles.alignHeaderLeft(recordDateColumn);

        // set up the payment date column
        paymentDateColumn.setCellValueFactory(new ObservableValueFactory<DividendProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(DividendProxy value) {
                return value.paymentDateProperty();
            }
        });
        paymentDateColumn.setCellFactory(new StringCellFactory());
        Styles.alignHeaderLeft(paymentDateColumn);

        // set up the dividend type column
        dividendTypeColumn.setCellValueFactory(new ObservableValueFactory<DividendProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(DividendProxy value) {
                return value.typeProperty();
            }
        });
        dividendTypeColumn.setCellFactory(new StringCellFactory());
        Styles.alignHeaderLeft(dividendTypeColumn);

        // notes
        notesColumn.setCellValueFactory(new ObservableValueFactory<DividendProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(DividendProxy value) {
                return value.notesProperty();
            }
        });
        notesColumn.setCellFactory(new StringCellFactory());
        Styles.alignHeaderLeft(notesColumn);

        // ex dividend date
        exDividendDateColumn.setCellValueFactory(new ObservableValueFactory<DividendProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(DividendProxy value) {
                return value.exDividendDateProperty();
            }
        });
        exDividendDateColumn.setCellFactory(new StringCellFactory());
        Styles.alignHeaderLeft(exDividendDateColumn);
    }

    @Override
    public void viewDidShow() {
        // Subscribing only while visible means selections made while the widget is hidden are
        // missed.
        eventBus.register(this);
    }

    @Override
    public void viewDidHide() {
        // This needs a matching earlier show, because Guava's EventBus throws when asked to
        // unregister an object it does not hold.
        eventBus.unregister(this);
    }

    @Override
    public void widgetContextWillSave() {
        String tableOrderKey = DividendsTableConfig.DIVIDENDS_TABLE_ORDERING_KEY.getValue();
        // The order is written only when the manager returns a non-empty spec, so an empty one
        // leaves any previously saved order in the context.
        String orderSpec = tableColumnOrderManager.getColumnOrder(tableOrderKey);
        if (!Strings.isNullOrEmpty(orderSpec)) {
            getContext().setUserData(tableOrderKey, orderSpec);
        }
        // The flag mirrors the radio exactly: it is set when the radio is selected and removed
        // otherwise.
        if (linkedToInstrumentSelectionRadio.selectedProperty().get()) {
            getContext().setFlag(LINKED_TO_INSTRUMENT_SELECTION);
        } else {
            getContext().removeFlag(LINKED_TO_INSTRUMENT_SELECTION);
        }
    }

    @Override
    public boolean configureContextMenu(ContextMenu menu) {
        // The same menu item instance is added to whichever menu is passed in.
        menu.getItems().add(linkedToInstrumentSelectionRadio);
        return true;
    }

    @Subscribe
    public void onInstrumentSelectedEvent(InstrumentSelectedEvent event) {
        // All three checks must pass (linking on, event from this window, non-null instrument
        // code); otherwise the event is ignored.
        if (linkedToInstrumentSelectionRadio.selectedProperty().get() && isSameTradeMaxWindow(event.getSourceWindow())
                && event.getInstrumentCode() != null) {
            // Only the context's instrument id is set here; this method does not reload the table
            // itself.
            getContext().setInstrumentId(event.getInstrumentCode().getInstrumentId());
        }
    }

    @Override
    public void destroy() {
        // Base cleanup runs first, then the table's teardown and the release of the subtitle
        // binding made in the constructor.
        super.destroy();

        TableViewUtil.destroy(dividendsTable);
        getSubTitleProperty().unbind();
    }

    @Override
    protected void onInit(WidgetContext context) {
        super.onInit(context);
        // Ordering has to be loaded from the context before the table is reordered and registered,
        // both under the key that widgetContextWillSave writes.
        tableColumnOrderManager.loadColumnOrdering(DividendsTableConfig.DIVIDENDS_TABLE_ORDERING_KEY.getValue(), context);
        tableColumnOrderManager.orderColumnsAndRegister(DividendsTableConfig.DIVIDENDS_TABLE_ORDERING_KEY.getValue(), dividendsTable);
        refresh();
        // The radio is restored from the saved flags after refresh; a missing flag leaves it
        // unselected.
        linkedToInstrumentSelectionRadio.setSelected(context.getFlags().contains(LINKED_TO_INSTRUMENT_SELECTION));
    }

    @FXML
    public void handleSearch(ActionEvent event) {
        // Search re-runs refresh, the same step onInit takes.
        refresh();
    }

    @FXML
    public void handleExcelExport(ActionEvent event) {
        // Headers and property names pair by position, seven of each: ExDivDate takes
        // exDividendDate, DividendAmount takes amount, and so on, so the two lists must change
        // together.
        PropertyBasedStringTableGenerator csvGenerator = new PropertyBasedStringTableGenerator(DividendProxy.class,
                dividendsTable.getItems(), Arrays.asList(new String[] { "ExDivDate", "DividendAmount", "Franked", "RecordDate",
                        "PayDate", "Type", "notes" }), Arrays.asList(new String[] { "exDividendDate", "amount", "frankedPercentage",
                                "recordDate", "paymentDate", "type", "notes" }));
        csvExporter.exportCsv(csvGenerator);
    }

    @Override
    protected void onInstrumentChanged(Instrument instrument) {
        if (instrument == null) {
            // A null instrument resets the title to the widget type's default, cancels and drops
            // any pending request, and shows an empty list, which also disables export.
            setTitle(getWidgetType().getWidgetTitle());
            if (requestHandle != null) {
                requestHandle.cancel();
                requestHandle = null;
            }
            dividendsTable.setItems(FXCollections.observableArrayList());
        } else {
            String securityCode = instrument.getSecurityCode();

            // The table is disabled and emptied while the request runs; only the success handler
            // enables it again.
            dividendsTable.setDisable(true);
            dividendsTable.setItems(FXCollections.observableArrayList());

            // The older request is cancelled before its handle is overwritten below, because after
            // that assignment it can no longer be reached.
            if (requestHandle != null) {
                requestHandle.cancel();
            }

            // Dividends are requested by the instrument's security code, and the receiver is given
            // this widget and its node.
            requestHandle = companyContextProvider.get().getDividendHistoryForCompany(securityCode).fire(
                    new AbstractRisReceiver<List<DividendProxy>>(this, getNode()) {

                        @Override
                        public void onSuccess(List<DividendProxy> dividends) {
                            dividendsTable.setDisable(false);
                            // observableList wraps the returned list rather than copying it.
                            ObservableList<DividendProxy> observablePrices = FXCollections.observableList(dividends);
                            dividendsTable.setItems(observablePrices);

                            // sort table by record date
                            dividendsTable.getSortOrder().clear();
                            dividendsTable.getSortOrder().add(recordDateColumn);
                            // Descending order on a string column puts the latest record date
                            // first only if the date strings sort chronologically as text.
                            recordDateColumn.setSortType(TableColumn.SortType.DESCENDING);
                            recordDateColumn.setSortable(true);

                            // The layout request is deferred to a later run on the JavaFX
                            // application thread, after the new items and sort order are in place.
                            Platform.runLater(() -> dividendsTable.requestLayout());
                        }
                    });
        }
    }

    @Override
    protected EnumSet<InstrumentType> getSearchedInstrumentTypes() {
        // The instrument search offers only equities, ETFs and interest-rate instruments.
        return EnumSet.of(InstrumentType.EQUITY, InstrumentType.ETF, InstrumentType.INTEREST_RATE);
    }
}
