package au.com.bravitro.trademax.client.widget.tickpricechart;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.TickPriceChartDataItem;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.daterange.DateRange;
import au.com.bravitro.trademax.client.support.daterange.DateRangeWidget;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.charts.AxisZoomInEvent;
import au.com.bravitro.trademax.client.widget.charts.LineDrawHandler;
import au.com.bravitro.trademax.client.widget.charts.MultiXYChart;
import au.com.bravitro.trademax.client.widget.charts.VolumeAxisTickLabelFormatter;
import au.com.bravitro.trademax.client.widget.charts.painters.LineSeriesPainter;
import au.com.bravitro.trademax.client.widget.charts.painters.SeriesPainter;
import au.com.bravitro.trademax.client.widget.charts.painters.VolumeBarChartSeriesPainter;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.NumberAxisBuilder;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import javax.validation.ValidatorFactory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The tick price chart widget.
 * 
 */
public class TickPriceChartWidget extends AbstractWidgetWithInstrumentSearch {

    /**
     * Main container pane.
     */
    @FXML
    VBox mainContainer;

    /**
     * The date range widget that lets the user choose from to date.
     */
    @FXML
    DateRangeWidget dateRangeWidget;

    /**
     * The reset zoom to default start/end range button.
     */
    @FXML
    Button resetZoomButton;

    /**
     * Main chart highlight pane.
     */
    @FXML
    HBox highlightedMainChartPane;

    /**
     * Main chart container.
     */
    @FXML
    StackPane mainChartPane;

    /**
     * Start drawing button.
     */
    @FXML
    ToggleButton startDrawButton;

    /**
     * Clear drawing button.
     */
    @FXML
    Button clearDrawingsButton;

    /**
     * The market data service facade.
     */
    private final MarketData marketData;

    /**
     * The date format to use for the highlighted values.
     */
    private final SimpleDateFormat highlightTradeTimeFormat;

    /**
     * The date format to use for displaying date along the x axis.
     */
    private final SimpleDateFormat xAxisDateFormat;

    /**
     * The date format to use for displaying time along the x axis.
     */
    private final SimpleDateFormat xAxisTimeFormat;

    /**
     * Handler for drawing lines.
     */
    private LineDrawHandler<Number, Number> drawHandler;

    /**
     * The main tick chart.
     */
    private MultiXYChart<Number, Number> mainChart;

    /**
     * The x axis for the main chart.
     */
    private NumberAxis xAxisMain;

    /**
     * volume chart axis label formatter.
     */
    private VolumeAxisTickLabelFormatter volumeAxisTickLabelFormatter;

    /**
     * The volume chart pane.
     */
    private VolumeChartPane volumeChartPane;

    /**
     * Whether a server request is pending.
     */
    private boolean isRequestActive;

    /**
     * The time axis time converter.
     */
    private TickPriceTimeAxisConverter timeAxisConverter;

    /**
     * Join point for the default from date calendar creation.
     */
    private static JoinPoint.StaticPart newCalendarCall;

    /**
     * Join point for the default to date creation.
     */
    private static JoinPoint.StaticPart newDateCall;

    static {
        // Runs once at class load, before any constructor, because the constructor's default dates
        // need both join points to exist.
        initJoinPoints();
    }

    /**
     * Construct a new tick price chart.
     * 
     * @param clientContextProvider
     *            the client context holding the credentials of the current user
     * @param marketData
     *            for getting market data from the server
     * @param validatorFactory
     *            the JSR-303 validator factory
     * @param instrumentSubscriptionManager
     *            manages market data and instrument listener subscriptions for the application
     */
    @Inject
    public TickPriceChartWidget(Provider<ClientContext> clientContextProvider,
            MarketData marketData, ValidatorFactory validatorFactory,
            InstrumentSubscriptionManager instrumentSubscriptionManager) {
        super(WidgetType.WIDGET_TICK_PRICE_CHART, clientContextProvider,
                instrumentSubscriptionManager);
        this.marketData = marketData;
        // FXML fields such as dateRangeWidget, mainContainer and the buttons can only be used
        // after this binding, so every step below depends on it.
        initWidget(FXBinder.createAndBindUi(this));

        getSubTitleProperty().bind((ObservableValue) selectedInstrumentDescriptionProperty());

        highlightTradeTimeFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
        xAxisDateFormat = new SimpleDateFormat("dd MMM");
        xAxisTimeFormat = new SimpleDateFormat("HH:mm");

        // The validator factory must be set here, before doRefresh calls validate on the date
        // range.
        dateRangeWidget.init(validatorFactory);

        initializeFromToDates();

        // Builds an initial empty pair of charts; each successful response discards them and
        // builds a new pair.
        createCharts();
    }

    /**
     * Create the charts.
     */
    private void createCharts() {
        volumeChartPane = new VolumeChartPane();
        // The volume pane can shrink to 75 pixels but never grows past 150.
        volumeChartPane.setMaxHeight(150);
        volumeChartPane.setMinHeight(75);
        volumeChartPane.setPrefHeight(150);
        VBox.setVgrow(volumeChartPane, Priority.SOMETIMES);
        mainContainer.getChildren().add(volumeChartPane);

        xAxisMain = new NumberAxis();
        // Bounds are set by hand from the time converter, zoom and reset, so auto ranging stays
        // off.
        xAxisMain.setAutoRanging(false);

        // format dates across the axis
        xAxisMain.setTickLabelFormatter(new StringConverter<Number>() {
            public String toString(Number number) {
                // Labels stay blank until the first response creates the converter. A value at the
                // start of a trading session shows the day; every other value shows the time.
                if (timeAxisConverter == null) {
                    return "";
                }

                long timeValue = number.longValue();
                Date date = timeAxisConverter.toDate(timeValue);
                if (timeAxisConverter.isStartOfTrading(timeValue)) {
                    return xAxisDateFormat.format(date);
                }

                return xAxisTimeFormat.format(date);
            }

            public Number fromString(String s) {
                throw new UnsupportedOperationException("Not required");
            }
        });

        // Zero is not forced into range, so price movement fills the chart height instead of being
        // squashed against a zero baseline.
        NumberAxis yAxisMain = NumberAxisBuilder.create().autoRanging(true).forceZeroInRange(false)
                .build();
        yAxisMain.setTickLabelFormatter(new StringConverter<Number>() {
            public String toString(Number number) {
                return Formats.CURRENCY_FORMAT.format(number);
            }

            public Number fromString(String s) {
                throw new UnsupportedOperationException("Not required");
            }
        });

        mainChart = new MultiXYChart<Number, Number>(xAxisMain, yAxisMain);
        mainChart.setClosestDatapointFinder(new DatapointFinder());
        mainChart.setAnimated(false);
        mainChart.setMinHeight(50);
        // Index 0 puts the chart beneath the other StackPane children, which are drawn on top of
        // it, so the highlight pane stays visible over the chart.
        mainChartPane.getChildren().add(0, mainChart);

        // let mouse events pass through the highlight pane to the chart beneath
        highlightedMainChartPane.setMouseTransparent(true);

        volumeAxisTickLabelFormatter = new VolumeAxisTickLabelFormatter();
        volumeChartPane.getYAxis().setTickLabelFormatter(volumeAxisTickLabelFormatter);
        volumeChartPane.getChart().setClosestDatapointFinder(new DatapointFinder());

        // synchronise the highlighter positions
        Bindings.bindBidirectional(mainChart.highlighterPositionProperty(),
                volumeChartPane.getChart().highlighterPositionProperty());

        // attached zoom in handlers
        mainChart.addEventHandler(AxisZoomInEvent.ZOOM_IN_EVENT,
                new EventHandler<AxisZoomInEvent>() {
                    public void handle(AxisZoomInEvent axisZoomInEvent) {
                        onAxisZoomIn(axisZoomInEvent);
                    }
                });
        volumeChartPane.getChart().addEventHandler(AxisZoomInEvent.ZOOM_IN_EVENT,
                new EventHandler<AxisZoomInEvent>() {
                    public void handle(AxisZoomInEvent axisZoomInEvent) {
                        onAxisZoomIn(axisZoomInEvent);
                    }
                });

        // wire up the higlighted data point UI updates
        mainChart.highlightedDataPointsProperty().addListener(new InvalidationListener() {
            public void invalidated(Observable observable) {
                // The label is replaced on every change, so an empty highlight leaves an empty
                // label.
                highlightedMainChartPane.getChildren().clear();
                StringBuilder sb = new StringBuilder();
                // The time comes from the first highlighted point only, as "dd/MM/yy HH:mm -
                // Price". Every highlighted point then adds its price followed by a space. This
                // relies on timeAxisConverter being set whenever points are highlighted.
                if (mainChart.highlightedDataPointsProperty().get().size() > 0) {
                    XYChart.Data<Number, Number> firstData = mainChart.highlightedDataPointsProperty()
                            .get().iterator().next();
                    Date d = timeAxisConverter.toDate(firstData.getXValue().longValue());
                    sb.append(highlightTradeTimeFormat.format(d)).append(" - Price ");
                }
                for (XYChart.Data<Number, Number> highlightedItem : mainChart.highlightedDataPointsProperty()
                        .get()) {
                    sb.append(Formats.CURRENCY_FORMAT.format(highlightedItem.getYValue()))
                            .append(' ');
                }
                highlightedMainChartPane.getChildren().add(
                        LabelBuilder.create().text(sb.toString()).build());
            }
        });

        // initialise line drawing
        drawHandler = new LineDrawHandler<Number, Number>(mainChart);
        startDrawButton.selectedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                // Zoom and line drawing never act together: zoom is off on both charts exactly
                // while the toggle is selected.
                mainChart.setZoomInEnabled(!newValue);
                volumeChartPane.getChart().setZoomInEnabled(!newValue);
                if (newValue) {
                    drawHandler.register();
                } else {
                    drawHandler.unregister();
                }
            }
        });

        // Controls start disabled and are enabled only while the main chart holds at least one
        // series.
        setDataSensitiveControlsDisabled(true);
        mainChart.getData().addListener(new InvalidationListener() {
            public void invalidated(Observable observable) {
                setDataSensitiveControlsDisabled(mainChart.getData().size() == 0);
            }
        });
    }

    /**
     * Default the dates.
     */
    private void initializeFromToDates() {
        // the time provider aspect shifts the created values to server time
        JoinPoint fromJoinPoint = Factory.makeJP(newCalendarCall, this, null);
        // The default range runs from seven days before now up to now, both taken through
        // TimeProviderAspect. This matches the seven day limit that doRefresh checks.
        GregorianCalendar defaultFrom = (GregorianCalendar) TimeProviderAspect.aspectOf()
                .serverTimeOffsetGregorian(new DefaultFromDateClosure(new Object[] {this, fromJoinPoint})
                        .linkClosureAndJoinPoint(4096));
        defaultFrom.add(GregorianCalendar.DAY_OF_YEAR, -7); // last 7 days
        dateRangeWidget.fromProperty().set(defaultFrom.getTime());
        JoinPoint toJoinPoint = Factory.makeJP(newDateCall, this, null);
        dateRangeWidget.toProperty().set((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
                new DefaultToDateClosure(new Object[] {this, toJoinPoint}).linkClosureAndJoinPoint(4096)));
    }

    /**
     * Indicates if the widget currently supports search in the determined context.
     * 
     * @return {@code true} unless a server request is pending
     */
    @Override
    public boolean hasSearch() {
        // Search is blocked while a chart request is pending. It is allowed again after either a
        // success or a failure.
        return !isRequestActive;
    }

    /**
     * Sets if the controls that are sensitive to data availability are disabled.
     * 
     * @param disabled
     *            is controls should be disabled
     */
    private void setDataSensitiveControlsDisabled(boolean disabled) {
        startDrawButton.setDisable(disabled);
        clearDrawingsButton.setDisable(disabled);
        resetZoomButton.setDisable(disabled);
    }

    /**
     * Handle zoom in events on the axis.
     * 
     * @param axisZoomInEvent
     *            the axis zoom in event to handle
     */
    private void onAxisZoomIn(AxisZoomInEvent<Number> axisZoomInEvent) {
        // If either bound is missing there is no usable selection, so the axes are left unchanged.
        if (axisZoomInEvent.getStartValue() == null || axisZoomInEvent.getEndValue() == null) {
            return;
        }

        // A selection is applied only if it spans more than 30 minutes in axis units, which is
        // 1,800,000 when those units are milliseconds. Narrower selections are ignored. Both x
        // axes get the same bounds so the two charts stay aligned.
        double startIndex = axisZoomInEvent.getStartValue().doubleValue();
        double endIndex = axisZoomInEvent.getEndValue().doubleValue();

        // prevent zooming too far in
        if (endIndex - startIndex > TimeUnit.MINUTES.toMillis(30l)) {
            xAxisMain.setLowerBound(startIndex);
            xAxisMain.setUpperBound(endIndex);
            xAxisMain.requestAxisLayout();

            volumeChartPane.getXAxis().setLowerBound(startIndex);
            volumeChartPane.getXAxis().setUpperBound(endIndex);
            volumeChartPane.getXAxis().requestAxisLayout();
        }
    }

    @FXML
    public void onRefresh(ActionEvent e) {
        refresh();
    }

    @Override
    protected void onInit(WidgetContext context) {
        super.onInit(context);
        refresh();
    }

    @Override
    protected void onInstrumentChanged(Instrument instrument) {
        // A cleared instrument only resets the title; the chart that was loaded before stays as it
        // is.
        if (instrument == null) {
            setTitle(getWidgetType().getWidgetTitle());
        } else {
            doRefresh(instrument);
        }
    }

    /**
     * Refresh the chart data.
     * 
     * @param instrument
     *            the instrument to refresh the chart data for
     */
    @SuppressWarnings("unchecked")
    private void doRefresh(Instrument instrument) {
        if (instrument == null) {
            return;
        }

        final InstrumentId instrumentId = instrument.getInstrumentId();

        // A range that is not in the past or is longer than seven days stops here. No request is
        // made and the current charts are left untouched.
        if (!dateRangeWidget.validate(new Class<?>[] {DateRange.MustBeInPast.class,
                DateRange.DateRangeMax7Days.class})) {
            return;
        }

        // From here until a reply arrives, the charts are emptied, drawings are removed, the
        // widget is disabled and search is blocked. Both callbacks clear the flag and re-enable
        // the widget.
        isRequestActive = true;
        mainChart.clearSerieses();
        volumeChartPane.getChart().clearSerieses();
        drawHandler.removeDrawnNodes();
        getNode().setDisable(true);

        marketData.getTickPriceChartData(instrumentId, dateRangeWidget.fromProperty().get(),
                dateRangeWidget.toProperty().get(),
                new AbstractReceiver<List<TickPriceChartDataItem>>(this, getNode()) {
                    public void onSuccess(List<TickPriceChartDataItem> response) {
                        TickPriceChartWidget.this.getNode().setDisable(false);

                        // The old nodes must be removed before createCharts runs, because it
                        // overwrites the fields that point to them and adds new nodes.
                        mainContainer.getChildren().remove(volumeChartPane);
                        mainChartPane.getChildren().remove(mainChart);
                        
                        // rebuild the charts from scratch
                        createCharts();

                        // reset custom widths
                        mainChart.getYAxis().setPrefWidth(-1);
                        // -1 is USE_COMPUTED_SIZE in JavaFX, so each axis first sizes to its own
                        // labels before alignYAxisWidth measures them.
                        volumeChartPane.getYAxis().setPrefWidth(-1);

                        // The converter must be created before the axes and series are set up,
                        // since all of them take their values from it.
                        timeAxisConverter = new TickPriceTimeAxisConverter(getTimeCategories(response));

                        // work out how to fit the data onto the chart
                        xAxisMain.setLowerBound(timeAxisConverter.getMinTimeValue());
                        xAxisMain.setUpperBound(timeAxisConverter.getMaxTimeValue());
                        xAxisMain.setAutoRanging(false);
                        xAxisMain.setTickUnit(timeAxisConverter.getMajorTickUnits());
                        xAxisMain.setMinorTickVisible(true);
                        // Both x axes get the same settings so their ticks line up.
                        xAxisMain.setMinorTickCount(60);

                        volumeChartPane.getXAxis().setLowerBound(timeAxisConverter.getMinTimeValue());
                        volumeChartPane.getXAxis().setUpperBound(timeAxisConverter.getMaxTimeValue());
                        volumeChartPane.getXAxis().setAutoRanging(false);
                        volumeChartPane.getXAxis().setTickUnit(timeAxisConverter.getMajorTickUnits());
                        volumeChartPane.getXAxis().setMinorTickVisible(true);
                        volumeChartPane.getXAxis().setMinorTickCount(60);

                        addMainChartSeries(response, timeAxisConverter);
                        setVolumeChartSeries(response, timeAxisConverter);

                        // Called after the series are added, so the measured widths reflect the
                        // new labels.
                        alignYAxisWidth();

                        // The flag is cleared only at the end, so search stays blocked until the
                        // charts are fully built.
                        isRequestActive = false;
                    }

                    protected void onServerFailure(InvocationFailure failure) {
                        TickPriceChartWidget.this.getNode().setDisable(false);
                        isRequestActive = false;
                        logAndDisplayMessage("Error", String.format(
                                "Error retrieving chart data [%s]", failure.getMessage()));
                    }
                });
    }

    /**
     * Set the y axis to be the same width to ensure the axis is aligned with the chart data. As a
     * side effect updates the left margin of the highlighted data point tooltip.
     */
    private void alignYAxisWidth() {
        // Deferred to a later pulse, after layout has placed the new data, so the widths read
        // below are current.
        Platform.runLater(new Runnable() {
            public void run() {
                // align the y axis in both charts so that the chart points are aligned with one
                // another for correlation
                double maxWidth = Math.max(mainChart.getYAxis().getWidth(), volumeChartPane
                        .getYAxis().getWidth());

                // Both axes take the wider of the two widths. For example, 48 and 62 pixels become
                // 62 for both, and the highlight margin becomes 82.
                mainChart.getYAxis().setPrefWidth(maxWidth);
                volumeChartPane.getYAxis().setPrefWidth(maxWidth);

                // update the left margin on the highlight pane just above the chart containing
                // highlight details
                double newLeftMarginInChart = maxWidth + 20; // the 20 is a little buffer amount
                updateStackPaneLeftMargin(highlightedMainChartPane, newLeftMarginInChart);
                volumeChartPane.updateLeftTitleMargin(newLeftMarginInChart);
            }
        });
    }

    @FXML
    public void onResetZoom(ActionEvent e) {
        // Before the first successful load there is no converter and nothing to reset.
        if (timeAxisConverter != null) {
            // reset the upper and lower bounds for the axis which resets the zoom level
            xAxisMain.setLowerBound(timeAxisConverter.getMinTimeValue());
            xAxisMain.setUpperBound(timeAxisConverter.getMaxTimeValue());
            xAxisMain.requestAxisLayout();

            volumeChartPane.getXAxis().setLowerBound(timeAxisConverter.getMinTimeValue());
            volumeChartPane.getXAxis().setUpperBound(timeAxisConverter.getMaxTimeValue());
            volumeChartPane.getXAxis().requestAxisLayout();
        }
    }

    @FXML
    public void onClearDrawings(ActionEvent e) {
        drawHandler.removeDrawnNodes();
        // Deselecting the toggle fires its listener, which stops drawing and turns zoom back on.
        startDrawButton.selectedProperty().set(false);
    }

    /**
     * Add a series to the main chart.
     * 
     * @param prices
     *            the price data items
     * @param timeAxisConverter
     *            the tick price time/value
     */
    private void addMainChartSeries(List<TickPriceChartDataItem> prices,
            TickPriceTimeAxisConverter timeAxisConverter) {
        // The series is named after the context's security and exchange code.
        String name = getContext().securityAndExchangeCodeProperty().get();
        SeriesPainter<Number, Number> mainSeriesPainter = new LineSeriesPainter<Number, Number>(
                "main-series");
        XYChart.Series<Number, Number> currentMainSeries = buildPriceSeries(name, prices,
                timeAxisConverter);
        // Index 0 places this series first among the main chart's series.
        mainChart.addSeries(0, currentMainSeries, mainSeriesPainter);
        xAxisMain.requestAxisLayout();
        mainChart.requestChartLayout();
    }

    /**
     * Set the chart series for the volume chart.
     * 
     * @param prices
     *            the price data items
     * @param timeAxisConverter
     *            the tick price time/value
     */
    private void setVolumeChartSeries(List<TickPriceChartDataItem> prices,
            TickPriceTimeAxisConverter timeAxisConverter) {
        XYChart.Series<Number, Number> tradeVolumeSeries = buildVolumeSeries(prices,
                timeAxisConverter);
        // The volume axis label scale follows the largest volume in this series.
        volumeAxisTickLabelFormatter.updateScaleFrom(getMaxVolume(tradeVolumeSeries.getData()));

        VolumeBarChartSeriesPainter volumeSeriesPainter = new VolumeBarChartSeriesPainter<Number, Number>();
        volumeSeriesPainter.setDefaultWidth(3);
        volumeChartPane.getChart().addSeries(tradeVolumeSeries, volumeSeriesPainter);
        volumeChartPane.getXAxis().requestAxisLayout();
        volumeChartPane.getChart().requestChartLayout();
    }

    /**
     * Get the maximum volume in the chart.
     * 
     * @param data
     *            the data to get the max volume for
     * @return the maximum volume
     */
    private Number getMaxVolume(ObservableList<XYChart.Data<Number, Number>> data) {
        // An empty series yields Double.MIN_VALUE, the smallest positive double, not zero.
        double max = Double.MIN_VALUE;
        for (XYChart.Data dataItem : data) {
            max = Math.max(max, ((Number) dataItem.getYValue()).doubleValue());
        }
        return max;
    }

    private Collection<Date> getTimeCategories(List<TickPriceChartDataItem> items) {
        // One timestamp per item, in response order, with duplicates kept.
        List<Date> dates = new ArrayList<>(items.size());
        for (TickPriceChartDataItem item : items) {
            dates.add(item.getTimestamp());
        }
        return dates;
    }

    /**
     * Build the price series.
     * 
     * @param instrumentId
     *            the instrument id
     * @param prices
     *            the ticks
     * @param timeAxisConverter
     *            the tick price time/value converter
     * @return the price series
     */
    public XYChart.Series<Number, Number> buildPriceSeries(String instrumentId,
            List<TickPriceChartDataItem> prices, TickPriceTimeAxisConverter timeAxisConverter) {
        ObservableList<XYChart.Data<Number, Number>> seriesData = FXCollections
                .observableArrayList();
        for (TickPriceChartDataItem price : prices) {
            // x is the converter's time value for the timestamp, the same scale the axes use; y is
            // the price.
            seriesData.add(new XYChart.Data(timeAxisConverter.toTimeValue(price.getTimestamp()),
                    price.getPrice()));
        }

        // The first argument is used only as the series name.
        return new XYChart.Series(instrumentId, seriesData);
    }

    /**
     * Build the volume series.
     * 
     * @param prices
     *            the ticks
     * @param timeAxisConverter
     *            the tick price time/value converter
     * @return the volume series
     */
    public XYChart.Series<Number, Number> buildVolumeSeries(List<TickPriceChartDataItem> prices,
            TickPriceTimeAxisConverter timeAxisConverter) {
        ObservableList<XYChart.Data<Number, Number>> seriesData = FXCollections
                .observableArrayList();
        for (TickPriceChartDataItem price : prices) {
            seriesData.add(new XYChart.Data(timeAxisConverter.toTimeValue(price.getTimestamp()),
                    price.getVolume()));
        }

        // Same x values as the price series, so bars line up with price points; y is the volume.
        return new XYChart.Series(seriesData);
    }

    /**
     * Get the searched instrument types.
     * 
     * @return the instrument types
     */
    @Override
    protected EnumSet<InstrumentType> getSearchedInstrumentTypes() {
        return EnumSet.of(InstrumentType.EQUITY);
    }

    /**
     * Update the panes left margin.
     * 
     * @param node
     *            the node to update the margin for
     * @param newLeft
     *            the new left margin
     */
    private void updateStackPaneLeftMargin(Node node, double newLeft) {
        // The node must already have a margin. Only its left side is replaced; top, right and
        // bottom are kept.
        Insets margin = StackPane.getMargin(node);
        StackPane.setMargin(node,
                new Insets(margin.getTop(), margin.getRight(), margin.getBottom(), newLeft));
    }

    /**
     * Create the calendar the default from date is based on.
     */
    static final GregorianCalendar createDefaultFromDate(TickPriceChartWidget widget, JoinPoint joinPoint) {
        // Reached through DefaultFromDateClosure so that TimeProviderAspect can adjust the result;
        // both parameters are unused here.
        return new GregorianCalendar();
    }

    /**
     * Create the default to date.
     */
    static final Date createDefaultToDate(TickPriceChartWidget widget, JoinPoint joinPoint) {
        // Reached through DefaultToDateClosure so that TimeProviderAspect can adjust the result;
        // both parameters are unused here.
        return new Date();
    }

    /**
     * Set up the static join points used for the time provider aspect.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("TickPriceChartWidget.java", TickPriceChartWidget.class);
        // Both join points describe constructor calls, of GregorianCalendar and of Date, for
        // TimeProviderAspect to act on.
        newCalendarCall = factory.makeSJP("constructor-call",
                factory.makeConstructorSig("1", "java.util.GregorianCalendar", "", "", ""), 245);
        newDateCall = factory.makeSJP("constructor-call",
                factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 249);
    }

    /**
     * Detect the nearest datapoint(s) to the location.
     */
    private class DatapointFinder implements MultiXYChart.ClosestDatapointFinder<Number, Number> {

        /**
         * {@inheritDoc }
         */
        @Override
        public List<XYChart.Data<Number, Number>> determineClosestDataPoints(Number xValue,
                List<XYChart.Series<Number, Number>> seriesList) {
            // For each series, every point tied at the smallest x distance is returned, so one
            // series can contribute several points. x is truncated to a long before comparing.
            // Example: points at 100, 104 and 108 with x at 106 give 104 and 108.
            List<XYChart.Data<Number, Number>> result = new ArrayList<>();
            for (XYChart.Series<Number, Number> series : seriesList) {
                ObservableList<XYChart.Data<Number, Number>> seriesData = series.getData();
                long closestDistance = Long.MAX_VALUE;
                List<XYChart.Data<Number, Number>> closest = new ArrayList<>();
                for (XYChart.Data<Number, Number> dataPoint : seriesData) {
                    long distance = Math.abs(dataPoint.getXValue().longValue() - xValue.longValue());
                    if (distance < closestDistance) {
                        closestDistance = distance;
                        closest.clear();
                        closest.add(dataPoint);
                    } else if (distance == closestDistance) {
                        closest.add(dataPoint);
                    }
                }
                result.addAll(closest);
            }
            return result;
        }
    }
}
