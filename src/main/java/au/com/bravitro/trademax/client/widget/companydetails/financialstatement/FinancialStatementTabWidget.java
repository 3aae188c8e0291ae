/*
 * Shows one kind of financial statement for the selected security as a table with one row per item
 * and one column per reporting period, with a period picker, refresh and CSV export. The statement
 * kind is fixed for each instance when it is created. Each security change or refresh clears the
 * rows and columns, disables the controls and fires a request. Its success handler rebuilds the
 * columns from the periods in the response and records those period names. Export then walks the
 * current rows over those recorded periods to build a grid of values rounded to two places.
 */
package au.com.bravitro.trademax.client.widget.companydetails.financialstatement;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.ris.FinancialItemProxy;
import au.com.bravitro.trademax.client.domain.ris.FinancialStatementProxy;
import au.com.bravitro.trademax.client.domain.ris.NumberAndPercentProxy;
import au.com.bravitro.trademax.client.domain.ris.PeriodValuesProxy;
import au.com.bravitro.trademax.client.domain.types.FinancialStatementTypeProxy;
import au.com.bravitro.trademax.client.domain.types.PeriodTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.cell.ColoredAbbreviatedNumberCell;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.companydetails.AbstractSubWidget;
import au.com.bravitro.trademax.client.widget.companydetails.ItemStringTableGenerator;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.util.Callback;

public class FinancialStatementTabWidget extends AbstractSubWidget {

    /**
     * Supplied through assisted injection, so each instance fetches only this one statement kind.
     */
    private final FinancialStatementTypeProxy statementType;
    private final Provider<CompanyContext> companyContextProvider;
    private final CsvExporter csvExporter;

    @FXML
    TableView<FinancialItemProxy> financialStatementTable;

    @FXML
    ToolBar toolBar;

    @FXML
    ComboBox<PeriodTypeProxy> periodComboBox;

    /**
     * Last code from the base class. While it is null, getFinancialStatement does nothing.
     */
    private String securityCode;
    /**
     * Period names of the last successful response, in column order. It stays null until one
     * arrives, and export does nothing until then.
     */
    private List<String> periodsToExport;

    @SuppressWarnings({ "UnusedDeclaration", "FieldCanBeLocal" })
    private RequestHandle requestHandle;

    @Inject
    public FinancialStatementTabWidget(
            final Provider<CompanyContext> companyContextProvider,
            final CsvExporter csvExporter,
            @Assisted final FinancialStatementTypeProxy statementType
    ) {
        this.companyContextProvider = companyContextProvider;
        this.csvExporter = csvExporter;
        this.statementType = statementType;
    }

    @Override
    public void start(
            final ReadOnlyStringProperty selectedSecurityCodeProperty,
            final ReadOnlyObjectProperty<InstrumentId> selectedInstrumentIdProperty
    ) {
        // FY is preselected so the first load has a period type.
        periodComboBox.setConverter(new ComboBoxStringConverter<PeriodTypeProxy>() {
            @Override
            public String toString(final PeriodTypeProxy periodTypeProxy) {
                return periodTypeProxy.getDisplay();
            }
        });
        periodComboBox.setItems(FXCollections.observableArrayList(PeriodTypeProxy.values()));
        periodComboBox.setValue(PeriodTypeProxy.FY);

        super.start(selectedSecurityCodeProperty, selectedInstrumentIdProperty);
    }

    @Override
    public void onStop() {
        periodComboBox.setConverter(null);
        periodComboBox.setItems(null);
        super.onStop();
    }

    @SuppressWarnings("UnusedDeclaration")
    @FXML
    public void onRefresh(final ActionEvent event) {
        getFinancialStatement();
    }

    @SuppressWarnings("UnusedDeclaration")
    @FXML
    public void handleExcelExport(final ActionEvent event) {
        // No response has been received yet, so there are no period columns to export.
        if (periodsToExport == null) {
            return;
        }
        // The empty first header sits above the item-name column.
        final ArrayList<String> headers = new ArrayList<String>(Arrays.asList(""));
        headers.addAll(periodsToExport);
        final List<String> itemNames = new ArrayList<String>();
        final List<List<BigDecimal>> itemValues = new ArrayList<List<BigDecimal>>();
        for (final FinancialItemProxy item : financialStatementTable.getItems()) {
            itemNames.add(item.nameProperty().getValue());
            final List<BigDecimal> numberValues = new ArrayList<BigDecimal>();
            final ObservableMap<String,NumberAndPercentProxy> valueAndChangePerPeriod = item.periodValuesProperty()
                    .getValue()
                    .valueAndChangePerPeriodProperty()
                    .get();
            // One value per recorded period, in header order, so each row lines up with its
            // header. A period missing from the item's map, or one with a null absolute value,
            // gives a null cell.
            for (final String periodName : this.periodsToExport) {
                final NumberAndPercentProxy numberAndPercent = valueAndChangePerPeriod.get(periodName);
                BigDecimal value = null;
                if (numberAndPercent != null) {
                    final BigDecimal percentageChange = numberAndPercent.absoluteValueProperty().get();
                    if (percentageChange != null) {
                        value = percentageChange;
                    }
                }
                // Rounds half up to two places, for example 1234.565 becomes 1234.57 and 2.5
                // becomes 2.50.
                numberValues.add(value != null ? value.setScale(2, BigDecimal.ROUND_HALF_UP) : null);
            }
            itemValues.add(numberValues);
        }
        csvExporter.exportCsv(new ItemStringTableGenerator(headers, itemNames, itemValues));
    }

    @Override
    protected void onSecurityCodeChanged(final String securityCode, final InstrumentId instrumentId) {
        this.securityCode = securityCode;
        getFinancialStatement();
    }

    private void getFinancialStatement() {
        if (securityCode == null) {
            return;
        }
        // Scrolls back to the left edge, because the old period columns are about to be replaced.
        TableViewUtil.setScrollValue(financialStatementTable, Orientation.HORIZONTAL, 0);
        financialStatementTable.getItems().clear();
        // Columns are rebuilt from each response, since the period list can differ by code and
        // period type.
        financialStatementTable.getColumns().clear();
        financialStatementTable.setDisable(true);
        toolBar.setDisable(true);
        // Read before the request fires, so the request uses the picker value at this moment.
        final PeriodTypeProxy periodType = periodComboBox.getValue();
        if (requestHandle != null) {
            requestHandle.cancel();
        }
        requestHandle = companyContextProvider.get().getFinancialStatement(securityCode, periodType, statementType).fire(
                new AbstractRisReceiver<FinancialStatementProxy>(getWidgetProgress(), asNode()) {
                    @Override
                    public void onSuccess(final FinancialStatementProxy response) {
                        // Nothing is built. The table stays empty with no columns, and onComplete
                        // still re-enables the controls.
                        if (response == null) {
                            return;
                        }
                        // Unsorted, uneditable name column with a blank header, always placed
                        // first.
                        final TableColumn<FinancialItemProxy, String> nameColumn = new TableColumn<>("");
                        nameColumn.setCellValueFactory(new ObservableValueFactory<FinancialItemProxy, String>() {
                            @Override
                            protected ObservableValue<String> getObservableValue(final FinancialItemProxy value) {
                                return value.nameProperty();
                            }
                        });
                        nameColumn.setEditable(false);
                        nameColumn.setSortable(false);
                        nameColumn.setPrefWidth(148);
                        nameColumn.setMinWidth(100);
                        financialStatementTable.getColumns().add(nameColumn);

                        final List<String> periodNames = response.periodsProperty().get();
                        // Copied, so export keeps this response's period order even if the
                        // response list changes later.
                        periodsToExport = new ArrayList<String>(periodNames);
                        // Adds one column per period after the name column, in response order. Two
                        // periods therefore give three columns.
                        for (final String periodName : periodNames) {
                            final TableColumn<FinancialItemProxy, BigDecimal> valueColumn = new TableColumn<>(periodName);
                            valueColumn.setMinWidth(100);
                            valueColumn.setPrefWidth(100);
                            Styles.alignHeaderRight(valueColumn);
                            // Each column's cell lookup keys on its own period name.
                            final String periodNameFinal = periodName;
                            valueColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FinancialItemProxy, BigDecimal>, ObservableValue<BigDecimal>>() {
                                @Override
                                public ObservableValue<BigDecimal> call(final TableColumn.CellDataFeatures<FinancialItemProxy, BigDecimal> cellDataFeatures) {
                                    // Missing period entries show as empty cells instead of
                                    // failing.
                                    final NumberAndPercentProxy values = cellDataFeatures.getValue().periodValuesProperty().getValue().valueAndChangePerPeriodProperty().get(periodNameFinal);
                                    final BigDecimal value = values != null ? values.absoluteValueProperty().getValue() : null;
                                    // Wraps the value in a new property when the cell is built, so
                                    // the cell shows that value and does not track later changes.
                                    return new SimpleObjectProperty<>(value);
                                }
                            });
                            valueColumn.setCellFactory(new Callback<TableColumn<FinancialItemProxy, BigDecimal>, TableCell<FinancialItemProxy, BigDecimal>>() {
                                @Override
                                public TableCell<FinancialItemProxy, BigDecimal> call(final TableColumn<FinancialItemProxy, BigDecimal> param) {
                                    return new ColoredAbbreviatedNumberCell<FinancialItemProxy>(true);
                                }
                            });
                            valueColumn.setSortable(false);
                            financialStatementTable.getColumns().add(valueColumn);
                        }

                        // The response's own list becomes the table's items, and export reads from
                        // it.
                        financialStatementTable.setItems(response.itemsProperty());
                        // Minus one is the JavaFX computed-size value, so the table's preferred
                        // width follows its new columns.
                        financialStatementTable.setPrefWidth(-1);
                    }

                    @Override
                    public void onComplete() {
                        // Re-enables the table and toolbar disabled before the request, then hands
                        // over to the base receiver's completion handling.
                        financialStatementTable.setDisable(false);
                        toolBar.setDisable(false);
                        super.onComplete();
                    }
                });
    }

}
