/*
 * Shows standard-account exposure summary rows in a JavaFX table and builds a string-table export
 * of the same rows. initTableColumns wires each FXML-injected column to one property of the row,
 * plus a cell renderer: plain currency, faded, highlighted, excess/shortage or utilisation. The
 * first column is not read from the row. It is a title looked up in getRowTitles() by the row's
 * position in getItems(), and the export repeats that lookup. Three selection properties switch
 * the additional-margin, additional-available-stock and linked-accounts columns between faded and
 * plain rendering, and each switch is followed by redraw(). getStringTableGenerator pairs column
 * header texts with value callbacks by position, so the two lists must stay in the same order.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;
import au.com.bravitro.trademax.client.support.table.export.CallbackBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.ExcessShortageTableCell;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.UtilisationTableCell;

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

/**
 * Presents exposures of standard accounts in a tabular format.
 */
public class StandardExposureSummaryTable extends AbstractExposureSummaryTable {

    /**
     * Each column field is filled by FXML injection and dereferenced in initTableColumns, so
     * injection has to happen before that method runs; a column missing from the FXML would fail
     * there with a null dereference.
     */
    @FXML
    private TableColumn<ExposureSummaryRow, String> exposureKeyColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> premiumMarginColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> riskMarginColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> additionalMarginColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> totalMarginColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> collateralLodgedColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> additionalAvailableStockColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> collateralUtilisedColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> cashCoverRequiredColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> variationMarginColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> openingBalanceColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> newBusinessColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> ledgerBalanceColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> linkedAccountsColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> excessShortageColumn;
    @FXML
    private TableColumn<ExposureSummaryRow, BigDecimal> utilisationColumn;

    /**
     * Hook that gives every column a value source and a renderer, then registers the three
     * selection listeners that change renderers at runtime.
     */
    @Override
    protected void initTableColumns() {

        // The title is matched by position rather than read from the row: a row at index i gets
        // getRowTitles().get(i), found through indexOf, which compares with equals and returns the
        // first match. Two equal rows therefore both show the first one's title.
        exposureKeyColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(ExposureSummaryRow value) {
                int rowIndex = StandardExposureSummaryTable.this.getItems().indexOf(value);
                // Guards both ends: indexOf returns -1 for a row not in the items, and there may
                // be fewer titles than rows. For example, with three rows and two titles, the
                // third row falls through to the empty branch.
                if (rowIndex >= 0 && rowIndex < StandardExposureSummaryTable.this.getRowTitles().size()) {
                    // A new standalone property is returned, so the cell holds the title as it
                    // stood when the value was fetched; later changes to the title list do not
                    // push updates into it.
                    return new SimpleStringProperty(StandardExposureSummaryTable.this.getRowTitles().get(rowIndex));
                } else {
                    // An empty SimpleStringProperty holds null, which the cell below treats like
                    // an empty cell: no text and no grey style.
                    return new SimpleStringProperty();
                }
            }
        });
        exposureKeyColumn.setCellFactory(new Callback<TableColumn<ExposureSummaryRow, String>, TableCell<ExposureSummaryRow, String>>() {
            @Override
            public TableCell<ExposureSummaryRow, String> call(TableColumn<ExposureSummaryRow, String> exposureSummaryRowStringTableColumn) {
                // Cells are recycled as rows scroll, so updateItem must both add and remove the
                // grey style; otherwise a reused empty cell would keep the grey look.
                return new TableCell<ExposureSummaryRow, String>() {
                    @Override
                    protected void updateItem(String value, boolean empty) {
                        // The superclass update has to run first so the cell's own item and empty
                        // state are recorded before styling decides on them.
                        super.updateItem(value, empty);

                        if (!empty && value != null) {
                            StyleClassUtils.addStyleClass(this, "table-view-column-risk-grey");
                            setText(value);
                        } else {
                            StyleClassUtils.removeStyleClass(this, "table-view-column-risk-grey");
                            setText(null);
                        }
                    }
                };
            }
        });

        // Binding straight to the row's property means the cell re-renders whenever that property
        // changes, with no manual refresh.
        premiumMarginColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.premiumMarginProperty();
            }
        });
        premiumMarginColumn.setCellFactory(getPlainCurrencyCellFactory());

        riskMarginColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.riskMarginProperty();
            }
        });
        riskMarginColumn.setCellFactory(getPlainCurrencyCellFactory());

        additionalMarginColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.additionalMarginProperty();
            }
        });
        // This column starts with the faded renderer whatever the current selection is; only the
        // listener further down switches it to plain.
        additionalMarginColumn.setCellFactory(getFadedCellFactory());

        totalMarginColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.totalMarginProperty();
            }
        });
        // Total margin uses its own cell, which formats with RISK_CURRENCY_FORMAT and adds the
        // medium highlight style class instead of the shared plain or faded factories.
        totalMarginColumn.setCellFactory(new Callback<TableColumn<ExposureSummaryRow, BigDecimal>, TableCell<ExposureSummaryRow, BigDecimal>>() {
            @Override
            public TableCell<ExposureSummaryRow, BigDecimal> call(TableColumn<ExposureSummaryRow, BigDecimal> exposureSummaryRowStringTableColumn) {
                return new HighlightedBigDecimalCell<ExposureSummaryRow>(Formats.RISK_CURRENCY_FORMAT, "table-view-column-highlight-medium");
            }
        });

        collateralLodgedColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.collateralLodgedProperty();
            }
        });
        collateralLodgedColumn.setCellFactory(getPlainCurrencyCellFactory());

        additionalAvailableStockColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.additionalAvailableStockProperty();
            }
        });
        // Starts faded, like the additional-margin column, and is switched by the second selection
        // listener.
        additionalAvailableStockColumn.setCellFactory(getFadedCellFactory());

        collateralUtilisedColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.collateralUtilisedProperty();
            }
        });
        collateralUtilisedColumn.setCellFactory(getPlainCurrencyCellFactory());

        cashCoverRequiredColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.cashCoverRequiredProperty();
            }
        });
        cashCoverRequiredColumn.setCellFactory(getPlainCurrencyCellFactory());

        variationMarginColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.variationMarginProperty();
            }
        });
        variationMarginColumn.setCellFactory(getPlainCurrencyCellFactory());

        openingBalanceColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.openingBalanceProperty();
            }
        });
        openingBalanceColumn.setCellFactory(getPlainCurrencyCellFactory());

        newBusinessColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.newBusinessProperty();
            }
        });
        newBusinessColumn.setCellFactory(getPlainCurrencyCellFactory());

        ledgerBalanceColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.ledgerBalanceProperty();
            }
        });
        ledgerBalanceColumn.setCellFactory(getPlainCurrencyCellFactory());

        linkedAccountsColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.linkedAccountsProperty();
            }
        });
        // Starts faded, and is switched by the third selection listener.
        linkedAccountsColumn.setCellFactory(getFadedCellFactory());

        excessShortageColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                return value.excessShortageProperty();
            }
        });
        excessShortageColumn.setCellFactory(new Callback<TableColumn<ExposureSummaryRow, BigDecimal>, TableCell<ExposureSummaryRow, BigDecimal>>() {
            @Override
            public TableCell<ExposureSummaryRow, BigDecimal> call(TableColumn<ExposureSummaryRow, BigDecimal> exposureSummaryRowStringTableColumn) {
                // A new ExcessShortageTableCell with the flag false is made for each cell; the
                // flag's effect is defined inside that cell class.
                return new ExcessShortageTableCell<ExposureSummaryRow>(false);
            }
        });

        utilisationColumn.setCellValueFactory(new ObservableValueFactory<ExposureSummaryRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(ExposureSummaryRow value) {
                // This column reads utilisationPercentageProperty, the only value property whose
                // name differs from its column's name.
                return value.utilisationPercentageProperty();
            }
        });
        utilisationColumn.setCellFactory(new Callback<TableColumn<ExposureSummaryRow, BigDecimal>, TableCell<ExposureSummaryRow, BigDecimal>>() {
            @Override
            public TableCell<ExposureSummaryRow, BigDecimal> call(TableColumn<ExposureSummaryRow, BigDecimal> exposureSummaryRowStringTableColumn) {
                return new UtilisationTableCell<ExposureSummaryRow>();
            }
        });

        // ChangeListener fires only on a change, not on registration, so the initial faded
        // factories set above stay in place until the selection first changes. true selects the
        // plain currency renderer and false the faded one.
        includeAdditionalMarginSelectionProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> booleanObservableValue, Boolean oldValue, Boolean value) {
                additionalMarginColumn.setCellFactory(value ? getPlainCurrencyCellFactory() : getFadedCellFactory());
                // Replacing a column's cell factory does not by itself rebuild cells already on
                // screen, so redraw() follows each swap to re-render them.
                redraw();
            }
        });

        includeAdditionalAvailableStockSelectionProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> booleanObservableValue, Boolean oldValue, Boolean value) {
                additionalAvailableStockColumn.setCellFactory(value ? getPlainCurrencyCellFactory() : getFadedCellFactory());
                redraw();
            }
        });

        includeLinkedAccountsSelectionProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> booleanObservableValue, Boolean oldValue, Boolean value) {
                linkedAccountsColumn.setCellFactory(value ? getPlainCurrencyCellFactory() : getFadedCellFactory());
                redraw();
            }
        });
    }

    /**
     * Uses {@link CallbackBasedStringTableGenerator} to construct callbacks to retrieve data for each column
     */
    @Override
    public AbstractStringTableGenerator getStringTableGenerator(List<ExposureSummaryRow> items) {
        // Get column headers from the table columns
        List<String> headers = new ArrayList<>();
        // Headers come from the column list in its current order; the callbacks below are added in
        // a fixed order and matched to headers by position, so a new column needs a callback at
        // the matching index.
        for (TableColumn<ExposureSummaryRow, ?> column : getColumns()) {
            headers.add(column.getText());
        }

        // The first callback reads the row title
        List<Callback<ExposureSummaryRow, Object>> callbacks = new ArrayList<>();
        // Repeats the table's title lookup. It searches the table's own getItems(), not the items
        // argument, so a row not shown in the table exports an empty title.
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {

                int rowIndex = StandardExposureSummaryTable.this.getItems().indexOf(exposureSummaryRow);
                if (rowIndex >= 0 && rowIndex < StandardExposureSummaryTable.this.getRowTitles().size()) {
                    return StandardExposureSummaryTable.this.getRowTitles().get(rowIndex);
                } else {
                    // An empty string rather than null, so the title cell of an unmatched row is
                    // blank in the export.
                    return "";
                }
            }
        });
        // Each value callback returns the raw BigDecimal from the row's property, which may be
        // null; any formatting is left to the generator.
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.premiumMarginProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.riskMarginProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.additionalMarginProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.totalMarginProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.collateralLodgedProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.additionalAvailableStockProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.collateralUtilisedProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.cashCoverRequiredProperty().getValue();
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
                return exposureSummaryRow.openingBalanceProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.newBusinessProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                return exposureSummaryRow.ledgerBalanceProperty().getValue();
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
                return exposureSummaryRow.excessShortageProperty().getValue();
            }
        });
        callbacks.add(new Callback<ExposureSummaryRow, Object>() {
            @Override
            public Object call(ExposureSummaryRow exposureSummaryRow) {
                // Exports the utilisation percentage value, matching the last column's value
                // source.
                return exposureSummaryRow.utilisationPercentageProperty().getValue();
            }
        });

        // The generator receives the caller's item list, so the rows exported can be a subset or a
        // different ordering of what the table shows.
        return new CallbackBasedStringTableGenerator(items,
                headers,
                callbacks);
    }
}
