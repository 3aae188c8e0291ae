/*
 * Loads historical prices for the selected instrument and shows them in a sortable table that can
 * be exported as CSV. The constructor binds the FXML controls, fills the frequency choices, and
 * sets up the columns and the default date range. onInit restores the adjusted and linked flags
 * from the widget context, and widgetContextWillSave writes them back. Instrument changes arrive
 * through onInstrumentChanged, also from linked selection events. It works out a date window for
 * the chosen frequency, cancels any earlier request held in requestHandle, and fires a new one.
 * Each returned row becomes a bean paired with the row before it in date order.
 */
package au.com.bravitro.trademax.client.widget.historicalprices;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.ris.HistoricalPriceProxy;
import au.com.bravitro.trademax.client.domain.types.PriceHistoryFrequencyProxy;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.daterange.DateRange;
import au.com.bravitro.trademax.client.support.daterange.DateRangeWidget;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.support.table.export.PropertyBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.util.StringConverter;

import javax.validation.ValidatorFactory;

/**
 * Displays historical prices in a table for a security.
 */
public class HistoricalPricesWidget extends AbstractWidgetWithInstrumentSearch {

    /**
     * The key to the flag that indicates the adjust checkbox is ticked.
     */
    private static final String ADJUSTED_CHECKBOX_TICKED = "HISTORICAL_PRICES_WIDGET_ADJUSTED";

    /**
     * The key to the flag that indicates widget is selected to follow other widgets instrument selection.
     */
    private static final String LINKED_TO_INSTRUMENT_SELECTION = "HISTORICAL_PRICES_WIDGET_LINKED";

    // FXML ////////////////////////////////////////////////////////////////////
    @FXML
    ComboBox<PriceHistoryFrequencyProxy> frequencyComboBox;

    /**
     * Moved in and out of toolBar by the frequency listener, so it is only on screen while the
     * frequency is daily.
     */
    @FXML
    DateRangeWidget dateRangeWidget;

    @FXML
    ToolBar toolBar;

    @FXML
    CheckBox adjust;

    @FXML
    Button exportToExcelButton;

    /**
     * Every load swaps in a new items list, so the itemsProperty listener can keep the export
     * button in step with the rows.
     */
    @FXML
    TableView<HistoricPriceBean> historicalPricesTable;

    @FXML
    TableColumn<HistoricPriceBean, Date> dateColumn;

    @FXML
    TableColumn<HistoricPriceBean, BigDecimal> openColumn;

    @FXML
    TableColumn<HistoricPriceBean, BigDecimal> highColumn;

    @FXML
    TableColumn<HistoricPriceBean, BigDecimal> lowColumn;

    @FXML
    TableColumn<HistoricPriceBean, BigDecimal> vwapColumn;

    @FXML
    TableColumn<HistoricPriceBean, BigDecimal> totalSalesVolumeColumn;

    @FXML
    TableColumn<HistoricPriceBean, BigDecimal> valuationPriceColumn;

    @FXML
    TableColumn<HistoricPriceBean, BigDecimal> priceChangeAbsoluteColumn;

    @FXML
    TableColumn<HistoricPriceBean, BigDecimal> priceChangePercentColumn;

    // Fields //////////////////////////////////////////////////////////////////

    /**
     * The flag that indicates if widget is linked to instrument selection.
     */
    private final RadioMenuItem linkedToInstrumentSelectionRadio = new RadioMenuItem("Linked");

    // Injected fields /////////////////////////////////////////////////////////
    private final Provider<CompanyContext> companyContextProvider;
    /**
     * Used only by handleExcelExport to write the table rows out.
     */
    private final CsvExporter csvExporter;

    /**
     * The request handle to cancel the load when a new instrument is requested.
     */
    private RequestHandle requestHandle;

    // Constructor /////////////////////////////////////////////////////////////

    @Inject
    public HistoricalPricesWidget(Provider<ClientContext> clientContextProvider, ValidatorFactory validatorFactory,
                                  CsvExporter csvExporter, InstrumentSubscriptionManager instrumentSubscriptionManager,
                                  Provider<CompanyContext> companyContextProvider) {
        super(WidgetType.WIDGET_HISTORICAL_PRICES, clientContextProvider, instrumentSubscriptionManager);
        this.csvExporter = csvExporter;
        this.companyContextProvider = companyContextProvider;
        // The statements below read the FXML-injected controls, so binding the UI has to come
        // before them.
        initWidget(FXBinder.createAndBindUi(this));

        // Make the subtitle for this widget, the selected instrument
        getSubTitleProperty().bind(selectedInstrumentDescriptionProperty());

        // Only display conversion is supported: a frequency shows as its camel-case name, null
        // shows as no text, and converting text back throws UnsupportedOperationException.
        frequencyComboBox.setConverter(new StringConverter<PriceHistoryFrequencyProxy>() {

            @Override
            public String toString(PriceHistoryFrequencyProxy frequency) {
                if (frequency != null) return EnumUtil.getNameAsCamelCase(frequency);
                return null;
            }

            @Override
            public PriceHistoryFrequencyProxy fromString(String s) {
                throw new UnsupportedOperationException();
            }
        });
        frequencyComboBox.setItems(FXCollections.observableArrayList(PriceHistoryFrequencyProxy.values()));
        // Daily is the starting frequency, the one for which the date range widget applies.
        frequencyComboBox.setValue(PriceHistoryFrequencyProxy.DAILY);

        // The date range only applies to daily prices
        frequencyComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // The contains check keeps the widget from being added twice or removed when absent.
            // Switching Weekly to Monthly leaves the toolbar alone, while Monthly to Daily puts
            // the widget back at position 3. The insert needs at least three toolbar items already
            // present, or add throws IndexOutOfBoundsException.
            boolean contains = toolBar.getItems().contains(dateRangeWidget);
            if (newValue == PriceHistoryFrequencyProxy.DAILY && !contains)
                toolBar.getItems().add(3, dateRangeWidget);
            else if (newValue != PriceHistoryFrequencyProxy.DAILY && contains) toolBar.getItems().remove(dateRangeWidget);
        });

        // Must be done before onInstrumentChanged calls validate on this widget.
        dateRangeWidget.init(validatorFactory);

        // Table columns
        initTableColumns();
        historicalPricesTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        initDateRange();

        // This listener fires only when the items list is replaced, not when rows inside the same
        // list change. That is why loads always swap in a new list.
        historicalPricesTable.itemsProperty().addListener((observable, oldValue, newValue) -> {
            // Export is disabled for a null or empty list, which includes the empty list set while
            // a request is in flight.
            exportToExcelButton.setDisable(newValue == null || newValue.size() == 0);
        });
    }

    /**
     * Both defaults keep the current time of day. GregorianCalendar clamps the month shift, so on
     * the 31st, after a 30-day month, the from date becomes the 30th.
     */
    private void initDateRange() {
        // Set the default from date to one month prior to today
        Calendar defaultFromCalendar = new GregorianCalendar();
        defaultFromCalendar.add(Calendar.MONTH, -1);

        // Set the default to date to T-1
        Calendar defaultToCalendar = new GregorianCalendar();
        defaultToCalendar.add(Calendar.DATE, -1);

        dateRangeWidget.fromProperty().set(defaultFromCalendar.getTime());
        dateRangeWidget.toProperty().set(defaultToCalendar.getTime());
    }

    /**
     * Each column reads one bean property through an ObservableValueFactory and formats it with a
     * cell factory. Price columns use a three-decimal pattern, change percent uses two, and volume
     * uses none. The two change columns use the coloured factory; the date header is left aligned
     * and the numeric headers are right aligned.
     */
    private void initTableColumns() {
        dateColumn.setCellValueFactory(new ObservableValueFactory<HistoricPriceBean, Date>() {

            @Override
            protected ObservableValue<Date> getObservableValue(HistoricPriceBean value) {
                return value.priceDateProperty();
            }
        });
        dateColumn.setCellFactory(new DateCellFactory());
        Styles.alignHeaderLeft(dateColumn);

        openColumn.setCellValueFactory(new ObservableValueFactory<HistoricPriceBean, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(HistoricPriceBean value) {
                return value.firstProperty();
            }
        });
        openColumn.setCellFactory(new BigDecimalCellFactory("#,##0.000"));
        Styles.alignHeaderRight(openColumn);

        highColumn.setCellValueFactory(new ObservableValueFactory<HistoricPriceBean, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(HistoricPriceBean value) {
                return value.highProperty();
            }
        });
        highColumn.setCellFactory(new BigDecimalCellFactory("#,##0.000"));
        Styles.alignHeaderRight(highColumn);

        lowColumn.setCellValueFactory(new ObservableValueFactory<HistoricPriceBean, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(HistoricPriceBean value) {
                return value.lowProperty();
            }
        });
        lowColumn.setCellFactory(new BigDecimalCellFactory("#,##0.000"));
        Styles.alignHeaderRight(lowColumn);

        vwapColumn.setCellValueFactory(new ObservableValueFactory<HistoricPriceBean, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(HistoricPriceBean value) {
                return value.vwapProperty();
            }
        });
        vwapColumn.setCellFactory(new BigDecimalCellFactory("#,##0.000"));
        Styles.alignHeaderRight(vwapColumn);

        priceChangeAbsoluteColumn.setCellValueFactory(new ObservableValueFactory<HistoricPriceBean, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(HistoricPriceBean value) {
                return value.priceChangeAbsoluteProperty();
            }
        });
        // The coloured factory is used only for the absolute and percentage change columns.
        priceChangeAbsoluteColumn.setCellFactory(new ColoredBigDecimalCellFactory("#,##0.000"));
        Styles.alignHeaderRight(priceChangeAbsoluteColumn);

        priceChangePercentColumn.setCellValueFactory(new ObservableValueFactory<HistoricPriceBean, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(HistoricPriceBean value) {
                return value.priceChangePercentProperty();
            }
        });
        priceChangePercentColumn.setCellFactory(new ColoredBigDecimalCellFactory("#,##0.00"));
        Styles.alignHeaderRight(priceChangePercentColumn);

        valuationPriceColumn.setCellValueFactory(new ObservableValueFactory<HistoricPriceBean, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(HistoricPriceBean value) {
                return value.valuationPriceProperty();
            }
        });
        valuationPriceColumn.setCellFactory(new BigDecimalCellFactory("#,##0.000"));
        Styles.alignHeaderRight(valuationPriceColumn);

        totalSalesVolumeColumn.setCellValueFactory(new ObservableValueFactory<HistoricPriceBean, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(HistoricPriceBean value) {
                return value.totalSalesVolumeProperty();
            }
        });
        // Volume uses a pattern with no decimal places, unlike the price columns.
        totalSalesVolumeColumn.setCellFactory(new BigDecimalCellFactory("#,##0"));
        Styles.alignHeaderRight(totalSalesVolumeColumn);
    }

    @Override
    protected void onInit(WidgetContext context) {
        super.onInit(context);
        // These flag keys are the same ones written in widgetContextWillSave, so the checkbox and
        // radio states survive a save and reload of the context.
        adjust.setSelected(context.getFlags().contains(ADJUSTED_CHECKBOX_TICKED));
        linkedToInstrumentSelectionRadio.setSelected(context.getFlags().contains(LINKED_TO_INSTRUMENT_SELECTION));
        refresh();
    }

    @Override
    public boolean configureContextMenu(final ContextMenu widgetContextMenu) {
        // The linked option appears only in the widget's context menu, and
        // handleInstrumentSelected reads its state.
        widgetContextMenu.getItems().add(linkedToInstrumentSelectionRadio);
        return true;
    }

    // Commands ////////////////////////////////////////////////////////////////

    @Override
    public void destroy() {
        super.destroy();
        // Unbinding undoes the subtitle binding made in the constructor.
        TableViewUtil.destroy(historicalPricesTable);
        getSubTitleProperty().unbind();
    }

    @FXML
    public void handleSearch(ActionEvent event) {
        refresh();
    }

    @FXML
    public void handleExcelExport(ActionEvent event) {
        // Headers and property names pair by position, so both lists must keep the same order and
        // length. The Close header takes valuationPrice, and the VWAP column is not exported.
        PropertyBasedStringTableGenerator csvGenerator = new PropertyBasedStringTableGenerator (
                HistoricPriceBean.class,
                historicalPricesTable.getItems(),
                Arrays.asList("Date", "Open", "High", "Low", "Close", "Change", "ChangePct", "Total Volume"),
                Arrays.asList("priceDate", "first", "high", "low", "valuationPrice", "priceChangeAbsolute", "priceChangePercent", "totalSalesVolume"));
        csvExporter.exportCsv(csvGenerator);
    }

    /**
     * This is called if an instrument is selected in another widget.
     *
     * @param event Describes the instrument code, and the trade max window which fired the event.
     */
    @Subscribe
    public void onInstrumentSelectedEvent(InstrumentSelectedEvent event) {
        handleInstrumentSelected(event.getSourceWindow(), event.getInstrumentCode());
    }

    private void handleInstrumentSelected(TradeMaxWindow sourceWindow, InstrumentCode instrumentCode) {
        // Events are ignored unless the linked option is selected and the event came from this
        // widget's own window.
        if (linkedToInstrumentSelectionRadio.selectedProperty().get()) {
            if (isSameTradeMaxWindow(sourceWindow)) {
                /*
                 * Set the instrument code in the context and if changed, the onInstrumentChanged below will be fired
                 * allowing this widget to update.
                 */
                getContext().setInstrumentCode(instrumentCode);
            }
        }
    }

    /**
     * Refresh to display the prices for the given instrument.
     *
     * @param instrument The instrument to display prices for. May be null.
     */
    @Override
    protected void onInstrumentChanged(Instrument instrument) {
        // With no instrument, the title falls back to the widget type's title, any pending load is
        // cancelled, and a new empty list clears the rows and disables export.
        if (instrument == null) {
            setTitle(getWidgetType().getWidgetTitle());
            if (requestHandle != null) requestHandle.cancel();
            historicalPricesTable.setItems(FXCollections.observableArrayList());
        }
        else {
            String securityCode = instrument.getSecurityCode();
            PriceHistoryFrequencyProxy frequency = frequencyComboBox.getValue();
            boolean adjusted = adjust.isSelected();
            Date from;
            Date to;

            // The window depends on the frequency: daily uses the validated date range, weekly
            // goes from now back 52 weeks, and monthly goes from the end of the current month back
            // 60 months. Any other frequency returns without loading and leaves the table as it
            // was.
            if (frequency == PriceHistoryFrequencyProxy.DAILY) {
                // To ensure bad dates are not used, check we are within range.
                if (!dateRangeWidget.validate(new Class<?>[] { DateRange.MustBeInPast.class })) return;
                to = dateRangeWidget.toProperty().get();
                from = dateRangeWidget.fromProperty().get();
            }
            else if (frequency == PriceHistoryFrequencyProxy.WEEKLY) {
                to = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(to);
                cal.add(Calendar.WEEK_OF_YEAR, -52);
                from = cal.getTime();
            }
            else if (frequency == PriceHistoryFrequencyProxy.MONTHLY) {
                // Starting at the month end means the five-year window covers whole months, for
                // example from month end back sixty months.
                to = DateUtil.endOfMonth(new Date());
                Calendar cal = Calendar.getInstance();
                cal.setTime(to);
                cal.add(Calendar.MONTH, -60);
                from = cal.getTime();
            }
            else return;

            // The table is disabled and emptied before the request, then re-enabled in onSuccess.
            historicalPricesTable.setDisable(true);
            historicalPricesTable.setItems(FXCollections.observableArrayList());
            // Cancelling the earlier request keeps a slow earlier reply from replacing the rows
            // for the newly chosen instrument or settings.
            if (requestHandle != null) requestHandle.cancel();
            requestHandle = companyContextProvider.get().getHistoricPriceData(securityCode, from, to, frequency, adjusted)
                    .fire(new AbstractRisReceiver<List<HistoricalPriceProxy>>(this, getNode()) {

                @Override
                public void onSuccess(List<HistoricalPriceProxy> prices) {
                    // A null or empty reply leaves the empty list set before the request and only
                    // changes the placeholder text.
                    if (prices != null && prices.size() > 0) {
                        historicalPricesTable.setDisable(false);

                        // The beans come back in ascending date order, so the change columns can
                        // use each row's predecessor.
                        List<HistoricPriceBean> priceBeans = buildHistoricPricesBean(prices);

                        ObservableList<HistoricPriceBean> observablePrices = FXCollections.observableList(priceBeans);

                        historicalPricesTable.setItems(observablePrices);
                        // Sort in date descending order
                        historicalPricesTable.getSortOrder().clear();
                        historicalPricesTable.getSortOrder().add(dateColumn);
                        dateColumn.setSortType(TableColumn.SortType.DESCENDING);
                        dateColumn.setSortable(true);
                    }
                    else {
                        historicalPricesTable.setDisable(false);
                        historicalPricesTable.setPlaceholder(new Label("There are no trades within the selected Date Range."));
                    }
                }
            });
        }
    }

    @Override
    public void widgetContextWillSave() {
        // Mirrors onInit: each flag is set when its control is selected and removed otherwise, so
        // stale flags are not kept.
        if (adjust.selectedProperty().get()) getContext().setFlag(ADJUSTED_CHECKBOX_TICKED);
        else getContext().removeFlag(ADJUSTED_CHECKBOX_TICKED);

        if (linkedToInstrumentSelectionRadio.selectedProperty().get()) getContext().setFlag(LINKED_TO_INSTRUMENT_SELECTION);
        else getContext().removeFlag(LINKED_TO_INSTRUMENT_SELECTION);
    }

    // Inner /////////////////////////////////////////////////////////////////

    private List<HistoricPriceBean> buildHistoricPricesBean(List<HistoricalPriceProxy> historicPriceProxies) {
        // Sort prices by date ascending
        Collections.sort(historicPriceProxies, new Comparator<HistoricalPriceProxy>() {

            @Override
            public int compare(HistoricalPriceProxy o1, HistoricalPriceProxy o2) {
                // Sorts the list from the reply in place. A row with a null price date would throw
                // a NullPointerException here.
                return o1.priceDateProperty().get().compareTo(o2.priceDateProperty().get());
            }

        });

        // The oldest row has no predecessor, so its bean is built with null.
        HistoricalPriceProxy previousDayPrice = null;
        List<HistoricPriceBean> beans = new ArrayList<>(historicPriceProxies.size());

        for (HistoricalPriceProxy historicPriceProxy: historicPriceProxies) {
            // Rows with dates d1 < d2 < d3 become beans (d1, null), (d2, d1) and (d3, d2).
            beans.add(new HistoricPriceBean(historicPriceProxy, previousDayPrice));
            previousDayPrice = historicPriceProxy;
        }

        // The list has the same size and order as the sorted input.
        return beans;
    }
}
