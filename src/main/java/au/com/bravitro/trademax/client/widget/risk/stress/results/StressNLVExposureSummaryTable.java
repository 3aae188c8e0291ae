/*
 * Shows an exposure summary as seven columns: a row title picked from getRowTitles by the row's
 * position in the table, then six currency values read from properties of each ExposureSummaryRow.
 * initTableColumns binds each column's value and cell factory. It also switches the holdings
 * column between plain and faded display as the include-total-holdings selection changes.
 * getStringTableGenerator builds an export from the same properties, pairing column header texts
 * with value callbacks by position.
 */
package au.com.bravitro.trademax.client.widget.risk.stress.results;

import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;
import au.com.bravitro.trademax.client.support.table.export.CallbackBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.risk.shared.AbstractExposureSummaryTable;
import au.com.bravitro.trademax.client.widget.risk.shared.ExposureSummaryRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class StressNLVExposureSummaryTable extends AbstractExposureSummaryTable {

    @FXML
    private TableColumn<ExposureSummaryRow, String> exposureKeyColumn;

    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> ledgerBalanceColumn;

    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> openTradeEquityColumn;

    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> totalHoldingsColumn;

    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> linkedAccountsColumn;

    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> netOptionValueColumn;

    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> netLiquidatingValueColumn;

    @Override
    protected void initTableColumns() {

        // key
        exposureKeyColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(ExposureSummaryRow value) {
                // Titles are matched by position: the row's index in the table's items selects the
                // title, so the first row gets title 0. A row not in the items, or past the title
                // list (5 rows and 4 titles gives index 4), gets an empty property instead of
                // throwing. indexOf uses equals, so equal rows share the first match's title.
                int rowIndex = getItems().indexOf(value);
                if (rowIndex < 0 || rowIndex >= getRowTitles().size()) {
                    return new SimpleStringProperty();
                }
                return new SimpleStringProperty(getRowTitles().get(rowIndex));
            }
        });
        exposureKeyColumn
                .setCellFactory(new Callback<TableColumn<ExposureSummaryRow, String>, TableCell<ExposureSummaryRow, String>>() {
                    @Override
                    public TableCell<ExposureSummaryRow, String> call(TableColumn<ExposureSummaryRow, String> column) {
                        return new TableCell<ExposureSummaryRow, String>() {
                            @Override
                            protected void updateItem(String value, boolean empty) {
                                super.updateItem(value, empty);
                                // Cells are reused, so the grey style must be removed for empty or
                                // null cells as well as added for filled ones, or a recycled blank
                                // cell would stay grey.
                                if (empty || value == null) {
                                    StyleClassUtils.removeStyleClass(this, "table-view-column-risk-grey");
                                    setText(null);
                                } else {
                                    StyleClassUtils.addStyleClass(this, "table-view-column-risk-grey");
                                    setText(value);
                                }
                            }
                        };
                    }
                });

        // ledger balance
        ledgerBalanceColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.ledgerBalanceProperty();
            }
        });
        // Every value column starts with the plain currency factory from the base class; only the
        // holdings column is later swapped.
        ledgerBalanceColumn.setCellFactory(getPlainCurrencyCellFactory());

        // open trade equity
        openTradeEquityColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                // The open trade equity column shows variationMarginProperty, and below, net
                // option value shows premiumMarginProperty and net liquidating value shows
                // totalEquityProperty; the export callbacks use the same mapping.
                return value.variationMarginProperty();
            }
        });
        openTradeEquityColumn.setCellFactory(getPlainCurrencyCellFactory());

        // holdings value
        totalHoldingsColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.totalHoldingsProperty();
            }
        });
        totalHoldingsColumn.setCellFactory(getPlainCurrencyCellFactory());

        // linked accounts
        linkedAccountsColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.linkedAccountsProperty();
            }
        });
        linkedAccountsColumn.setCellFactory(getPlainCurrencyCellFactory());

        // net option value
        netOptionValueColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.premiumMarginProperty();
            }
        });
        netOptionValueColumn.setCellFactory(getPlainCurrencyCellFactory());

        // net liquidating value
        netLiquidatingValueColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.totalEquityProperty();
            }
        });
        netLiquidatingValueColumn.setCellFactory(getPlainCurrencyCellFactory());

        // The listener reacts only to changes, so until the selection first changes, the holdings
        // column keeps the plain factory set above whatever the initial value. On false it
        // switches to the faded factory, then calls redraw.
        includeTotalHoldingsSelectionProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean value) {
                totalHoldingsColumn
                        .setCellFactory(value ? getPlainCurrencyCellFactory() : getFadedCellFactory());
                redraw();
            }
        });
    }

    @Override
    public AbstractStringTableGenerator getStringTableGenerator(List<ExposureSummaryRow> items) {
        // Headers follow getColumns() in its current order while the callbacks below are in a
        // fixed order, so they pair correctly only while the table holds these seven columns in
        // declaration order.
        List<String> headers = new ArrayList<>();
        for (TableColumn<ExposureSummaryRow, ?> column : getColumns()) {
            headers.add(column.getText());
        }

        List<Callback<ExposureSummaryRow, Object>> callbacks = new ArrayList<>();
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                // Titles are looked up against the table's own items, not the items argument, so
                // an exported row that is absent from the table, or lies past the titles, gets an
                // empty string.
                int rowIndex = getItems().indexOf(exposureSummaryRow);
                return rowIndex < 0 || rowIndex >= getRowTitles().size() ? "" :
                        getRowTitles().get(rowIndex);
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                // Value columns export the raw property value, so a BigDecimal or null reaches the
                // generator unformatted rather than as the cell's currency text.
                return exposureSummaryRow.ledgerBalanceProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.variationMarginProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.totalHoldingsProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.linkedAccountsProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.premiumMarginProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.totalEquityProperty().getValue();
            }
        });

        return new CallbackBasedStringTableGenerator(items, headers, callbacks);
    }

}
