/*
 * Shows analyst consensus data for one ASX equity: a table of estimate measures by period, counts
 * of buy, hold and sell recommendations, and price target statistics that can be switched into
 * Australian dollars. When the instrument changes, onInstrumentChanged clears the view, cancels
 * outstanding requests and asks the TR context for an estimate using the three combo box settings;
 * the reply rebuilds the period columns, their footers and the summary labels. Table selection
 * drives one listener per period column that fills that column's footer statistics, and those
 * listeners are kept in a list so they can be detached before the next rebuild. The combo settings
 * and the linked flag are read from the widget context in onInit and written back in
 * widgetContextWillSave, while event bus registration follows the view being shown or hidden.
 */
package au.com.bravitro.trademax.client.widget.tr.estimate;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.tr.CalculationBasisType;
import au.com.bravitro.trademax.client.domain.tr.RelativePeriodType;
import au.com.bravitro.trademax.client.domain.tr.TREstimateBeanProxy;
import au.com.bravitro.trademax.client.domain.tr.TREstimateMeasureBeanProxy;
import au.com.bravitro.trademax.client.domain.tr.TREstimatePeriodValueBeanProxy;
import au.com.bravitro.trademax.client.domain.tr.TRPeriodBeanProxy;
import au.com.bravitro.trademax.client.domain.tr.TRPriceTargetBeanProxy;
import au.com.bravitro.trademax.client.domain.tr.TRRecommendationBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.TRContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.NumberAbbreviator;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedNumberCell;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.TableViewFooterWidget;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetContextUtil;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * Widget built on the instrument search base class; the two overrides at the end of the class
 * limit its searches to equities on the ASX.
 */
public class ConsensusEstimateWidget extends AbstractWidgetWithInstrumentSearch {

    /**
     * Keys under which the widget context stores the linked flag and the three combo settings;
     * onInit and widgetContextWillSave must use the same keys or saved choices are lost on reload.
     */
    private static final String CTX_LINKED_TO_INSTRUMENT_SELECTION = "CE_WIDGET_LINKED";
    private static final String CTX_CALCULATION_BASIS = "CE_CALCULATION_BASIS";
    private static final String CTX_PERIOD_TYPE = "CE_PERIOD_TYPE";
    private static final String CTX_PERIODS = "CE_PERIODS";

    @FXML
    private Label strongBuyLabel;
    @FXML
    private Label buyLabel;
    @FXML
    private Label holdLabel;
    @FXML
    private Label sellLabel;
    @FXML
    private Label strongSellLabel;
    @FXML
    private Label recommendationContributorsLabel;

    @FXML
    private Label priceMeanLabel;
    @FXML
    private Label priceHighLabel;
    @FXML
    private Label priceLowLabel;
    @FXML
    private Label priceMedianLabel;
    @FXML
    private Label priceCurrencyLabel;
    @FXML
    private Label priceTargetContributorsLabel;
    @FXML
    private Button convertPriceTargetButton;

    @FXML
    private ComboBox<CalculationBasisType> calculationBasisComboBox;
    @FXML
    private ComboBox<RelativePeriodType> periodTypeComboBox;
    @FXML
    private ComboBox<Integer> periodsComboBox;
    /**
     * Wraps the table view and holds a footer node for each column; columns are replaced through
     * its getColumns so that setFooterNode can attach a footer to each one.
     */
    @FXML
    TableViewFooterWidget<TREstimateMeasureBeanProxy> tableWithFooterWidget;
    /**
     * The fixed first column naming each measure; it is the only column kept when the period
     * columns are rebuilt.
     */
    @FXML
    TableColumn<TREstimateMeasureBeanProxy, String> measureColumn;

    private final Provider<TRContext> trContextProvider;
    private final CsvExporter csvExporter;
    private final EventBus eventBus;
    private final MessageBox messageBox;

    /**
     * Context menu toggle; while selected, instrument selections published on the event bus from
     * the same window switch this widget's instrument. Its state is persisted as a context flag.
     */
    private final RadioMenuItem linkedToInstrumentSelectionRadio = new RadioMenuItem("Linked");
    /**
     * Heads the first footer column with the name of the selected measure, so the statistics in
     * the period footers can be read against it; empty when nothing is selected.
     */
    private final Label selectedMeasureLabel;
    /**
     * One listener per period column, added when the columns are built. They are removed and the
     * list is cleared before each new load and on destroy; otherwise listeners for discarded
     * columns would stay attached to the selection property and keep writing to labels no longer
     * shown.
     */
    private final List<ChangeListener<TREstimateMeasureBeanProxy>> selectionListenersForColumns = new ArrayList<>();
    private final MyTableView<TREstimateMeasureBeanProxy> tableView;

    /**
     * Pending estimate request; cancelled when the instrument changes, so an older reply cannot
     * fill the table for a newer instrument.
     */
    private RequestHandle requestHandle;
    /**
     * Pending exchange rate request for the AUD conversion; cancelled on each toggle and on each
     * instrument change.
     */
    private RequestHandle exchangeRateRequestHandle;
    /**
     * Set only when an estimate reply arrives, even an empty one; viewDidShow treats null here as
     * meaning nothing has loaded yet.
     */
    private InstrumentId shownInstrumentId;
    /**
     * Price target in its own currency, kept so the conversion can be computed from it and
     * reverted to it; null while no target is loaded.
     */
    private TRPriceTargetBeanProxy priceTargetBean;
    /**
     * True while the price labels show AUD values; decides which way the convert button toggles.
     */
    private boolean showingConvertedPriceTarget = false;

    @Inject
    public ConsensusEstimateWidget(final Provider<TRContext> trContextProvider,
                                   final Provider<ClientContext> clientContextProvider,
                                   final InstrumentSubscriptionManager instrumentSubscriptionManager,
                                   final CsvExporter csvExporter,
                                   final EventBus eventBus,
                                   final MessageBox messageBox) {
        super(WidgetType.WIDGET_TR_CONSENSUS_ESTIMATE, clientContextProvider, instrumentSubscriptionManager);
        this.trContextProvider = trContextProvider;
        this.csvExporter = csvExporter;
        this.eventBus = eventBus;
        this.messageBox = messageBox;

        // Loads and binds the FXML view first; every @FXML field, including the table wrapper and
        // the measure column used below, is still null until this call returns.
        initWidget(FXBinder.createAndBindUi(this));
        getSubTitleProperty().bind(selectedInstrumentDescriptionProperty());
        tableView = tableWithFooterWidget.getTableView();
        tableView.setFocusTraversable(false);
        tableView.disableColumnReordering();
        // Each row's first cell is bound to the measure's name property.
        measureColumn.setCellValueFactory(new ObservableValueFactory<TREstimateMeasureBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final TREstimateMeasureBeanProxy value) {
                return value.nameProperty();
            }
        });
        measureColumn.setSortable(false);

        // These defaults match the fallbacks passed in onInit, so a context with no saved values
        // gives the same settings as a new widget: consensus mean, annual periods, five periods.
        calculationBasisComboBox.setConverter(new EnumStringConverter<CalculationBasisType>());
        calculationBasisComboBox.getItems().setAll(CalculationBasisType.values());
        calculationBasisComboBox.setValue(CalculationBasisType.CONSENSUS_MEAN);

        periodTypeComboBox.setConverter(new EnumStringConverter<RelativePeriodType>());
        periodTypeComboBox.getItems().setAll(RelativePeriodType.ANNUAL, RelativePeriodType.INTERIM);
        periodTypeComboBox.setValue(RelativePeriodType.ANNUAL);

        // The period count sent with the estimate request is limited to the choices one to five.
        periodsComboBox.getItems().setAll(1, 2, 3, 4, 5);
        periodsComboBox.setValue(5);

        // First footer column: a measure-name label followed by five captions. Each period footer
        // built in setEstimateTableContent stacks six labels in the same order, so its values line
        // up with these captions.
        selectedMeasureLabel = LabelBuilder.create()
                .text("")
                .styleClass("consensus-estimate-footer-measure")
                .build();
        final VBox footer = new VBox();
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.getChildren().add(selectedMeasureLabel);

        footer.getChildren().add(LabelBuilder.create()
                .text("High")
                .styleClass("consensus-estimate-footer-label")
                .build());
        footer.getChildren().add(LabelBuilder.create()
                .text("Low")
                .styleClass("consensus-estimate-footer-label")
                .build());
        footer.getChildren().add(LabelBuilder.create()
                .text("Median")
                .styleClass("consensus-estimate-footer-label")
                .build());
        footer.getChildren().add(LabelBuilder.create()
                .text("Smart Estimate")
                .styleClass("consensus-estimate-footer-label")
                .build());
        footer.getChildren().add(LabelBuilder.create()
                .text("# Estimates")
                .styleClass("consensus-estimate-footer-label")
                .build());

        tableWithFooterWidget.setFooterNode(measureColumn, footer);
        tableWithFooterWidget.getFooterPane().getStyleClass().add("table-view-footer-pane");

        // Keeps the measure-name footer label in step with the selected row, and empties it when
        // the selection becomes null.
        tableView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TREstimateMeasureBeanProxy>() {
            @Override
            public void changed(final ObservableValue<? extends TREstimateMeasureBeanProxy> observableValue, final TREstimateMeasureBeanProxy oldMeasure, final TREstimateMeasureBeanProxy selectedMeasure) {
                if (selectedMeasure != null) {
                    selectedMeasureLabel.setText(selectedMeasure.nameProperty().getValue());
                } else {
                    selectedMeasureLabel.setText("");
                }
            }
        });
    }

    @Override
    protected void onInit(final WidgetContext context) {
        super.onInit(context);
        // Restores the persisted settings after the base class has set up the context; each lookup
        // falls back to the constructor default when its key is missing.
        linkedToInstrumentSelectionRadio.setSelected(context.getFlags().contains(CTX_LINKED_TO_INSTRUMENT_SELECTION));
        calculationBasisComboBox.setValue(
                WidgetContextUtil.userDataGetEnum(
                        context,
                        CTX_CALCULATION_BASIS,
                        CalculationBasisType.CONSENSUS_MEAN,
                        CalculationBasisType.class));
        periodTypeComboBox.setValue(
                WidgetContextUtil.userDataGetEnum(
                        context,
                        CTX_PERIOD_TYPE,
                        RelativePeriodType.ANNUAL,
                        RelativePeriodType.class));
        periodsComboBox.setValue(
                WidgetContextUtil.userDataGetInt(
                        context,
                        CTX_PERIODS,
                        5));
    }

    @Override
    public void viewDidShow() {
        // Because the widget is registered only while visible, a hidden widget ignores instrument
        // selection events.
        eventBus.register(this);
        // Loads only when the view is shown before any estimate reply has arrived; once
        // shownInstrumentId is set, later showings keep the existing content.
        if (shownInstrumentId == null) {
            refresh();
        }
    }

    @Override
    public void viewDidHide() {
        eventBus.unregister(this);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Detaches the per-column selection listeners in addition to the base-class teardown.
        removeSelectionListeners();
    }

    /**
     * The listeners must be removed from the selection property before the list is cleared, since
     * the list holds this class's only references to them.
     */
    private void removeSelectionListeners() {
        for (final ChangeListener<TREstimateMeasureBeanProxy> selectionListenersForColumn : selectionListenersForColumns) {
            tableView.getSelectionModel().selectedItemProperty().removeListener(selectionListenersForColumn);
        }
        selectionListenersForColumns.clear();
    }

    @Override
    public void widgetContextWillSave() {
        // Writes the current UI state into the context: the linked toggle as a flag and the combo
        // values as user data under the keys read back in onInit.
        if (linkedToInstrumentSelectionRadio.selectedProperty().get()) {
            getContext().setFlag(CTX_LINKED_TO_INSTRUMENT_SELECTION);
        } else {
            getContext().removeFlag(CTX_LINKED_TO_INSTRUMENT_SELECTION);
        }
        WidgetContextUtil.userDataSetEnum(getContext(), CTX_CALCULATION_BASIS, calculationBasisComboBox.getValue());
        WidgetContextUtil.userDataSetEnum(getContext(), CTX_PERIOD_TYPE, periodTypeComboBox.getValue());
        WidgetContextUtil.userDataSetInt(getContext(), CTX_PERIODS, periodsComboBox.getValue());
    }

    @Override
    public boolean configureContextMenu(final ContextMenu menu) {
        // Exposes the linked toggle in the widget's context menu.
        menu.getItems().add(linkedToInstrumentSelectionRadio);
        return true;
    }

    @Subscribe
    public void onInstrumentSelectedEvent(final InstrumentSelectedEvent event) {
        // Acts only when linking is on, the event comes from the same window and it carries an
        // instrument code; the change is applied by setting the context's instrument id, not by
        // loading directly.
        if (linkedToInstrumentSelectionRadio.selectedProperty().get() &&
                isSameTradeMaxWindow(event.getSourceWindow()) &&
                event.getInstrumentCode() != null) {
            getContext().setInstrumentId(event.getInstrumentCode().getInstrumentId());
        }
    }

    @Override
    protected void onInstrumentChanged(final Instrument instrument) {
        // Resets all visible content, detaches the old column listeners and cancels both
        // outstanding requests before anything else, so the view never mixes data from two
        // instruments. The table stays disabled until the new request completes.
        tableView.getItems().clear();
        clearRecommendations();
        clearPriceTarget();
        removeSelectionListeners();
        tableWithFooterWidget.setDisable(true);
        if (requestHandle != null) {
            requestHandle.cancel();
        }
        if (exchangeRateRequestHandle != null) {
            exchangeRateRequestHandle.cancel();
        }
        // Drops the stored price target and resets the button label, so convertPriceTarget does
        // nothing until a new target arrives.
        priceTargetBean = null;
        convertPriceTargetButton.setText("Show in AUD");
        // With no instrument, the view stays cleared and the table stays disabled, since no
        // request is fired and nothing re-enables it.
        if (instrument == null) {
            return;
        }
        // The estimate is requested by security code with the combo values read at this moment, so
        // a changed combo takes effect only on the next load.
        requestHandle = trContextProvider.get()
                .getEstimate(
                        instrument.getSecurityCode(),
                        calculationBasisComboBox.getValue(),
                        periodTypeComboBox.getValue(),
                        periodsComboBox.getValue())
                .fire(new AbstractReceiver<TREstimateBeanProxy>(this, getNode()) {
                    @Override
                    public void onSuccess(final TREstimateBeanProxy response) {
                        // Recorded before the null check, so an empty reply still counts as loaded
                        // for viewDidShow.
                        shownInstrumentId = instrument.getInstrumentId();
                        if (response == null) {
                            return;
                        }
                        setEstimateTableContent(response);
                        // The recommendation and the price target are each optional in the reply;
                        // an absent one has its labels blanked.
                        if (response.getRecommendation() != null) {
                            setRecommendations(response.getRecommendation());
                        } else {
                            clearRecommendations();
                        }
                        if (response.getPriceTarget() != null) {
                            setPriceTarget(response.getPriceTarget());
                        } else {
                            clearPriceTarget();
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Re-enables the table that was disabled at the start of
                        // onInstrumentChanged once the request finishes.
                        super.onComplete();
                        tableWithFooterWidget.setDisable(false);
                    }
                });
    }

    private void setRecommendations(final TRRecommendationBeanProxy recommendations) {
        // Each count is shown as a plain integer; the contributors label gets the reply's number
        // of estimates.
        strongBuyLabel.setText(Integer.toString(recommendations.getStrongBuy()));
        buyLabel.setText(Integer.toString(recommendations.getBuy()));
        holdLabel.setText(Integer.toString(recommendations.getHold()));
        sellLabel.setText(Integer.toString(recommendations.getSell()));
        strongSellLabel.setText(Integer.toString(recommendations.getStrongSell()));
        recommendationContributorsLabel.setText(Integer.toString(recommendations.getNumberOfEstimates()));
    }

    private void clearRecommendations() {
        strongBuyLabel.setText("");
        buyLabel.setText("");
        holdLabel.setText("");
        sellLabel.setText("");
        strongSellLabel.setText("");
        recommendationContributorsLabel.setText("");
    }

    private void setPriceTarget(final TRPriceTargetBeanProxy priceTarget) {
        // All four statistics share the currency format; the currency code is shown in its own
        // label rather than in each value.
        priceMeanLabel.setText(Formats.formatNumber(priceTarget.getMean(), Formats.CURRENCY_FORMAT));
        priceHighLabel.setText(Formats.formatNumber(priceTarget.getHigh(), Formats.CURRENCY_FORMAT));
        priceLowLabel.setText(Formats.formatNumber(priceTarget.getLow(), Formats.CURRENCY_FORMAT));
        priceMedianLabel.setText(Formats.formatNumber(priceTarget.getMedian(), Formats.CURRENCY_FORMAT));
        priceCurrencyLabel.setText(priceTarget.getCurrencyCode());
        priceTargetContributorsLabel.setText(Integer.toString(priceTarget.getNumberOfEstimates()));
        // The convert button appears only for targets in a currency other than AUD, compared
        // ignoring case; for example a code of "usd" shows it and "aud" hides it.
        convertPriceTargetButton.setVisible(!priceTarget.getCurrencyCode().equalsIgnoreCase("AUD"));
        // Stored so that convertPriceTarget always works from the figures in their original
        // currency.
        priceTargetBean = priceTarget;
    }

    private void clearPriceTarget() {
        priceMeanLabel.setText("");
        priceHighLabel.setText("");
        priceLowLabel.setText("");
        priceMedianLabel.setText("");
        priceCurrencyLabel.setText("");
        priceTargetContributorsLabel.setText("");
        // Hiding the button stops a conversion from being requested while no target is shown.
        convertPriceTargetButton.setVisible(false);
    }

    private void setEstimateTableContent(final TREstimateBeanProxy response) {
        final List<TRPeriodBeanProxy> periods = response.getPeriods();
        // Resets the columns to the measure column alone, then adds one column per period in reply
        // order; the listeners for the old columns were already removed in onInstrumentChanged.
        tableWithFooterWidget.getColumns().setAll(Collections.<TableColumn<TREstimateMeasureBeanProxy, String>>singletonList(measureColumn));
        for (int p = 0; p < periods.size(); p++) {
            final TRPeriodBeanProxy period = periods.get(p);
            final TableColumn<TREstimateMeasureBeanProxy, BigDecimal> periodColumn = TableColumnBuilder.
                    <TREstimateMeasureBeanProxy, BigDecimal>create()
                    .text(period.calendarPeriodProperty().getValue())
                    .cellValueFactory(new ObservableValueFactory<TREstimateMeasureBeanProxy, BigDecimal>() {
                        @Override
                        protected ObservableValue<BigDecimal> getObservableValue(final TREstimateMeasureBeanProxy value) {
                            // Looks up this measure's value for the column's period by period
                            // number; a measure with no value for that period gets an empty
                            // property and so a blank cell.
                            final TREstimatePeriodValueBeanProxy periodValueBean = TREstimateMeasureBeanProxy.Util.getPeriodValueBean(value, period.periodNumberProperty().get());
                            if (periodValueBean == null) {
                                return new SimpleObjectProperty<BigDecimal>();
                            }
                            // A period marked actual shows the reported figure and any other shows
                            // the mean; for example, a value with actual set, reported 1.20 and
                            // mean 1.15 displays 1.20.
                            if (periodValueBean.actualProperty().get()) {
                                return periodValueBean.reportedProperty();
                            }
                            return periodValueBean.meanProperty();
                        }
                    })
                    .cellFactory(new Callback<TableColumn<TREstimateMeasureBeanProxy, BigDecimal>, TableCell<TREstimateMeasureBeanProxy, BigDecimal>>() {
                        @Override
                        public TableCell<TREstimateMeasureBeanProxy, BigDecimal> call(final TableColumn<TREstimateMeasureBeanProxy, BigDecimal> column) {
                            // Cells render the numbers through the abbreviating cell type; like
                            // the measure column, the period column is not sortable.
                            return new AbbreviatedNumberCell<>();
                        }
                    })
                    .minWidth(100)
                    .sortable(false)
                    .build();
            tableWithFooterWidget.getColumns().add(periodColumn);

            final Label highLabel = LabelBuilder.create()
                    .styleClass("consensus-estimate-footer-value")
                    .build();
            final Label lowLabel = LabelBuilder.create()
                    .styleClass("consensus-estimate-footer-value")
                    .build();
            final Label medianLabel = LabelBuilder.create()
                    .styleClass("consensus-estimate-footer-value")
                    .build();
            final Label smartEstimateLabel = LabelBuilder.create()
                    .styleClass("consensus-estimate-footer-value")
                    .build();
            final Label numberOfEstimatesLabel = LabelBuilder.create()
                    .styleClass("consensus-estimate-footer-value")
                    .build();

            // Per-period footer: the spacer takes the row of the measure-name label, followed by
            // high, low, median, smart estimate and count, matching the caption order of the first
            // footer.
            final VBox footer = new VBox();
            footer.setAlignment(Pos.CENTER_RIGHT);
            // Shares the measure-name label's style class, so the spacer's row is styled the same
            // and the value rows below stay level with the captions.
            final Label spacer = new Label("");
            spacer.getStyleClass().add("consensus-estimate-footer-measure");
            footer.getChildren().setAll(spacer, highLabel, lowLabel, medianLabel, smartEstimateLabel, numberOfEstimatesLabel);

            tableWithFooterWidget.setFooterNode(periodColumn, footer);

            // Each column's listener captures its own period and footer labels, so a single
            // selection change updates every period footer at once.
            final ChangeListener<TREstimateMeasureBeanProxy> selectionListenerForColumn = new ChangeListener<TREstimateMeasureBeanProxy>() {
                @Override
                public void changed(final ObservableValue<? extends TREstimateMeasureBeanProxy> observableValue, final TREstimateMeasureBeanProxy oldMeasure, final TREstimateMeasureBeanProxy selectedMeasure) {
                    final TREstimatePeriodValueBeanProxy periodValueBean =
                            selectedMeasure != null ? TREstimateMeasureBeanProxy.Util.getPeriodValueBean(selectedMeasure, period.periodNumberProperty().get()) : null;
                    // With no selected measure, or no value for this period, every footer label
                    // and tooltip is cleared.
                    if (selectedMeasure == null || periodValueBean == null) {
                        highLabel.setText("");
                        highLabel.setTooltip(null);
                        lowLabel.setText("");
                        lowLabel.setTooltip(null);
                        medianLabel.setText("");
                        medianLabel.setTooltip(null);
                        smartEstimateLabel.setText("");
                        smartEstimateLabel.setTooltip(null);
                        numberOfEstimatesLabel.setText("");
                    } else if (periodValueBean.actualProperty().get()) {
                        highLabel.setText("Actual");
                        highLabel.setTooltip(null);
                        lowLabel.setText("");
                        lowLabel.setTooltip(null);
                        medianLabel.setText("");
                        medianLabel.setTooltip(null);
                        smartEstimateLabel.setText("");
                        smartEstimateLabel.setTooltip(null);
                        numberOfEstimatesLabel.setText("");
                    } else {
                        // For an estimated period, the four statistics are abbreviated, with a
                        // full-value tooltip when shortened, and the count is shown as an integer.
                        setAbbreviatedLabelText(highLabel, periodValueBean.highProperty().getValue());
                        setAbbreviatedLabelText(lowLabel, periodValueBean.lowProperty().getValue());
                        setAbbreviatedLabelText(medianLabel, periodValueBean.medianProperty().getValue());
                        setAbbreviatedLabelText(smartEstimateLabel, periodValueBean.smartEstimateProperty().getValue());
                        numberOfEstimatesLabel.setText(Integer.toString(periodValueBean.numberOfEstimatesProperty().get()));
                    }
                }
            };

            // Added to the tracking list as well as to the property, so removeSelectionListeners
            // can detach it later.
            tableView.getSelectionModel().selectedItemProperty().addListener(selectionListenerForColumn);
            selectionListenersForColumns.add(selectionListenerForColumn);
        }
        // Rows are set only after every period column and its listener is attached, so any
        // selection from here on updates all the footers.
        tableView.getItems().setAll(response.getMeasures());
        // Called again here, after the column set has been replaced by this method.
        tableView.disableColumnReordering();
    }

    private static void setAbbreviatedLabelText(final Label text, final BigDecimal value) {
        // The abbreviator decides both the shown text and whether it was shortened; only a
        // shortened value gets a tooltip with the full amount in currency format, and an
        // unshortened one clears any tooltip left from a previous selection.
        final NumberAbbreviator.AbbreviationResult result = NumberAbbreviator.abbreviate(value);
        text.setText(result.getText());
        if (result.isAbbreviated()) {
            text.setTooltip(new Tooltip(Formats.formatNumber(value, Formats.CURRENCY_FORMAT)));
        } else {
            text.setTooltip(null);
        }
    }

    @FXML
    public void convertPriceTarget(final ActionEvent actionEvent) {
        // There is nothing to convert until a price target has loaded.
        if (priceTargetBean == null) {
            return;
        }
        // Any pending rate request is cancelled before toggling, so a slow reply cannot overwrite
        // the labels after the user has switched back.
        if (exchangeRateRequestHandle != null) {
            exchangeRateRequestHandle.cancel();
        }
        // Reverting needs no request: the stored original target is redisplayed, and
        // setPriceTarget keeps the button visible because the currency is not AUD.
        if (showingConvertedPriceTarget) {
            setPriceTarget(priceTargetBean);
            showingConvertedPriceTarget = false;
            convertPriceTargetButton.setText("Show in AUD");
        } else {
            // Exchange rate symbol in the form <currency>AUD=X
            final String currencyPair = priceTargetBean.getCurrencyCode() + "AUD=X";
            exchangeRateRequestHandle = trContextProvider.get()
                    .getExchangeRate(currencyPair)
                    .fire(new AbstractReceiver<BigDecimal>(this, getNode()) {
                        @Override
                        public void onSuccess(final BigDecimal bid) {
                            // A missing rate leaves the original figures and the toggle state
                            // unchanged and tells the user which pair failed.
                            if (bid == null) {
                                messageBox.showMessage(ConsensusEstimateWidget.this.getNode(), "No Exchange Rate found", "No exchange rate found for " + currencyPair);
                                return;
                            }
                            showingConvertedPriceTarget = true;
                            // Each statistic is multiplied by the bid and rounded half up to four
                            // decimal places before formatting; for example, a mean of 10.50 at a
                            // bid of 1.5234 gives 15.99570, which rounds to 15.9957.
                            priceMeanLabel.setText(Formats.formatNumber(priceTargetBean.getMean().multiply(bid).setScale(4, BigDecimal.ROUND_HALF_UP), Formats.CURRENCY_FORMAT));
                            priceHighLabel.setText(Formats.formatNumber(priceTargetBean.getHigh().multiply(bid).setScale(4, BigDecimal.ROUND_HALF_UP), Formats.CURRENCY_FORMAT));
                            priceLowLabel.setText(Formats.formatNumber(priceTargetBean.getLow().multiply(bid).setScale(4, BigDecimal.ROUND_HALF_UP), Formats.CURRENCY_FORMAT));
                            priceMedianLabel.setText(Formats.formatNumber(priceTargetBean.getMedian().multiply(bid).setScale(4, BigDecimal.ROUND_HALF_UP), Formats.CURRENCY_FORMAT));
                            priceCurrencyLabel.setText("AUD");
                            // The button now offers the way back to the target's own currency.
                            convertPriceTargetButton.setText("Show in " + priceTargetBean.getCurrencyCode());
                        }
                    });
        }
    }

    @FXML
    public void handleSearch(final ActionEvent actionEvent) {
        // The search action calls refresh, the same call viewDidShow makes before anything has
        // loaded.
        refresh();
    }

    @FXML
    public void handleExport(final ActionEvent actionEvent) {
        // Exports the estimate table as CSV through a string generator built over the table view.
        csvExporter.exportCsv(new TableViewStringGenerator<>(tableView));
    }

    @Override
    protected Set<InstrumentType> getSearchedInstrumentTypes() {
        // Instrument search is restricted to equities here, and the next override restricts it to
        // the ASX.
        return Collections.singleton(InstrumentType.EQUITY);
    }

    @Override
    protected Set<Exchange> getSearchedExchanges() {
        return Collections.singleton(Exchange.ASX);
    }

}
