/*
 * Shows one exposure summary per row, with a list of row titles kept index for index with the
 * rows. Subclasses supply the columns through initTableColumns, which runs at the end of the
 * constructor, and supply a string-table export. Four shared boolean properties are bound to
 * outside selections through setCalculationOptions and passed to each row that setData or
 * addReshapeExposure creates, so one toggle reaches all rows. Rows are disposed before they are
 * replaced or cleared, and redraw re-adds the same rows so the cells rebind.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.ExposureSummaryProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewHeaderUtil;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;

import javax.annotation.Nonnull;

/**
 * Exposure Review Summary Table component
 */
public abstract class AbstractExposureSummaryTable extends ConfigurableTableView<ExposureSummaryRow> {

    /**
     * Right-aligned currency cell that carries an extra style class only while it shows a value;
     * table cells are reused, so the class is taken off again when the cell becomes empty.
     */
    class HighlightedBigDecimalCell<S> extends AbstractTableCell<S, BigDecimal> {

        private final NumberFormat numberFormat;
        private final String nonEmptyStyle;

        public HighlightedBigDecimalCell(final NumberFormat numberFormat, final String nonEmptyStyle) {
            this.numberFormat = numberFormat;
            this.nonEmptyStyle = nonEmptyStyle;
            this.getStyleClass().add("right-align-cell");
        }

        @Override
        protected void updateItemEmpty() {
            super.updateItemEmpty();
            if (this.getStyleClass().contains(nonEmptyStyle)) {
                this.getStyleClass().remove(nonEmptyStyle);
            }
        }

        @Override
        protected void updateItemNotEmpty(@Nonnull final BigDecimal value) {
            // A style class list can hold duplicates, so this check stops the class being added
            // again each time a reused cell gets a new value.
            if (!this.getStyleClass().contains(nonEmptyStyle)) {
                this.getStyleClass().add(nonEmptyStyle);
            }
            this.setText(numberFormat.format(value));
        }
    }

    /**
     * Titles by row index; setData, addReshapeExposure and removeReshapeRow change this list
     * together with getItems so that title i names row i.
     */
    private List<String> rowTitles = new ArrayList<String>();

    /**
     * Calculation switches shared by every row; once setCalculationOptions binds them they follow
     * the outside values and cannot be set directly.
     */
    private SimpleBooleanProperty includeAdditionalMarginSelection = new SimpleBooleanProperty();
    private SimpleBooleanProperty includeAdditionalAvailableStockSelection = new SimpleBooleanProperty();
    private SimpleBooleanProperty includeLinkedAccountsSelection = new SimpleBooleanProperty();
    private SimpleBooleanProperty includeTotalHoldingsSelection = new SimpleBooleanProperty();

    //cell factories for cells that need BigDecimal data formatting
    private BigDecimalCellFactory<ExposureSummaryRow> plainCurrencyCellFactory = new BigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT);
    /**
     * Same currency format as the plain factory, plus the table-view-column-faded style class;
     * both factories are built once and handed to subclasses for their columns.
     */
    private BigDecimalCellFactory<ExposureSummaryRow> fadedCellFactory = new BigDecimalCellFactory<>(Formats.RISK_CURRENCY_FORMAT, "table-view-column-faded");

    /**
     * Create the table columns.
     */
    protected abstract void initTableColumns();


    public abstract AbstractStringTableGenerator getStringTableGenerator(List<ExposureSummaryRow> rows);

    public AbstractExposureSummaryTable() {
        FXBinder.bindRootUi(this);

        setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        //columns are not sortable
        for (final TableColumn<ExposureSummaryRow, ?> column : getColumns()) {
            column.setSortable(false);
        }

        TableViewHeaderUtil.makeAllColumnHeadersWrappable(this);

        // Called last, after the root UI is bound and the resize policy is set; a subclass's own
        // field initialisers have not run yet while this executes.
        initTableColumns();
    }

    /**
     * Before widget is destroyed, dispose each row.
     */
    public void destroy() {
        disposeRows();
    }

    /**
     * Define calculation rules for entire component, shared by nested exposure
     * summary item.
     */
    public void setCalculationOptions(final ObservableValue<Boolean> includeAdditionalMarginSelection,
            final ObservableValue<Boolean> includeAdditionalAvailableStockSelection,
            final ObservableValue<Boolean> includeLinkedAccountsSelection,
            final ObservableValue<Boolean> includeTotalHoldingsSelection) {
        // The rows are given these property objects, so rows built before or after this call see
        // the bound values.
        this.includeAdditionalMarginSelection.bind(includeAdditionalMarginSelection);
        this.includeAdditionalAvailableStockSelection.bind(includeAdditionalAvailableStockSelection);
        this.includeLinkedAccountsSelection.bind(includeLinkedAccountsSelection);
        this.includeTotalHoldingsSelection.bind(includeTotalHoldingsSelection);
    }

    /**
     * Triggers cells to be redrawn. Removing and adding all the rows again has the
     * side effect of re-binding the cell values.
     */
    public void redraw() {
        // The selection is saved first because clearing the items drops it.
        final ExposureSummaryRow selectedItem = getSelectionModel().getSelectedItem();
        final List<ExposureSummaryRow> items = new ArrayList<>(this.getItems());

        // Clearing and calling layout before setAll makes the table release its cells for these
        // rows, so the re-added rows get fresh cell bindings; the rows are not disposed because
        // the same objects come back.
        this.getItems().clear();
        this.layout();
        this.getItems().setAll(items);

        // Restores the selection only if a row was selected; select finds that row again in the
        // re-added list.
        if (selectedItem != null) {
            this.getSelectionModel().select(selectedItem);
        }
    }

    public void setData(final List<String> rowTitles, final List<ExposureSummaryProxy> items) {
        // Old rows are disposed while they are still in getItems, before setAll replaces them.
        disposeRows(); //dispose current rows if any
        // Copies the titles so later add and remove calls leave the caller's list unchanged.
        this.rowTitles = new ArrayList<>(rowTitles);

        final List<ExposureSummaryRow> rows = new ArrayList<ExposureSummaryRow>(items.size());
        for (final ExposureSummaryProxy item : items) {
            rows.add(new ExposureSummaryRow(item, includeAdditionalMarginSelection, includeAdditionalAvailableStockSelection, includeLinkedAccountsSelection, includeTotalHoldingsSelection));
        }

        getItems().setAll(rows);
    }

    /**
     * Clear table data, disposing the rows first.
     */
    public void clearData() {
        // Disposal runs first because it walks getItems, which is cleared afterwards.
        disposeRows();
        rowTitles.clear();
        getItems().clear();
    }

    /**
     * For reshaping (i.e. adding columns at runtime for current data)
     */
    public void addReshapeExposure(final String rowTitle, final ExposureSummaryProxy exposureSummary) {
        // The title and the row are appended together to keep both lists aligned, and the new row
        // is then selected.
        this.rowTitles.add(rowTitle);
        final ExposureSummaryRow newRow = new ExposureSummaryRow(exposureSummary, includeAdditionalMarginSelection, includeAdditionalAvailableStockSelection, includeLinkedAccountsSelection, includeTotalHoldingsSelection);
        this.getItems().add(newRow);
        this.getSelectionModel().select(newRow);
    }

    /**
     * For destruction (i.e. removing a column at runtime for current data)
     */
    public void removeReshapeRow(final int index) {
        // Rows 0 and 1 are never removed, and the index must be in range; with 4 rows, index 3
        // removes the last row and its title, while index 1 or 4 does nothing.
        if (index > 1 && this.getItems().size() > index) {
            getItems().remove(index);
            rowTitles.remove(index);
        }
    }

    public void disposeRows() {
        for (final ExposureSummaryRow row : getItems()) {
            row.dispose();
        }
    }

    /**
     * Returns the live list, so a caller's changes alter the table's own titles.
     */
    public List<String> getRowTitles() {
        return rowTitles;
    }

    public SimpleBooleanProperty includeAdditionalMarginSelectionProperty() {
        return includeAdditionalMarginSelection;
    }

    public SimpleBooleanProperty includeAdditionalAvailableStockSelectionProperty() {
        return includeAdditionalAvailableStockSelection;
    }

    public SimpleBooleanProperty includeLinkedAccountsSelectionProperty() {
        return includeLinkedAccountsSelection;
    }

    public SimpleBooleanProperty includeTotalHoldingsSelectionProperty() {
        return includeTotalHoldingsSelection;
    }

    public BigDecimalCellFactory<ExposureSummaryRow> getPlainCurrencyCellFactory() {
        return plainCurrencyCellFactory;
    }

    public BigDecimalCellFactory<ExposureSummaryRow> getFadedCellFactory() {
        return fadedCellFactory;
    }

}
