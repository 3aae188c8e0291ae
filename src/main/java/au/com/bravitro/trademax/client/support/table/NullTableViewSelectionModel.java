/*
 * Replaces every selecting method overridden here with a no-op and reports no cell as selected. A
 * table given this model therefore ignores the clicks and key moves that would select rows or
 * cells.
 */
package au.com.bravitro.trademax.client.support.table;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;

/**
 * Selection model that never selects anything, for display-only tables.
 */
public class NullTableViewSelectionModel<S> extends TableView.TableViewSelectionModel<S> {

    public NullTableViewSelectionModel(TableView<S> tableView) {
        super(tableView);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ObservableList<TablePosition> getSelectedCells() {
        // An empty list that cannot be changed, so callers see no selection and cannot add one
        // through the list.
        return FXCollections.emptyObservableList();
    }

    @Override
    public boolean isSelected(int row, TableColumn<S, ?> column) {
        // Always false, in line with the empty selected-cells list.
        return false;
    }

    @Override
    public void select(int row, TableColumn<S, ?> column) {
    }

    @Override
    public void clearAndSelect(int row, TableColumn<S, ?> column) {
    }

    @Override
    public void clearSelection(int row, TableColumn<S, ?> column) {
    }

    @Override
    public void selectLeftCell() {
    }

    @Override
    public void selectRightCell() {
    }

    @Override
    public void selectAboveCell() {
    }

    @Override
    public void selectBelowCell() {
    }

    /**
     * The row-level selects are no-ops too, so index-based paths from the mouse or keyboard select
     * nothing either.
     */
    @Override
    public void select(int index) {
    }

    @Override
    public void select(S item) {
    }

    @Override
    public void selectIndices(int index, int... indices) {
    }

    @Override
    public void selectAll() {
    }

    @Override
    public void selectFirst() {
    }

    @Override
    public void selectLast() {
    }

    @Override
    public void clearAndSelect(int index) {
    }

    @Override
    public void selectPrevious() {
    }

    @Override
    public void selectNext() {
    }

    @Override
    public void selectRange(int start, int end) {
    }
}
