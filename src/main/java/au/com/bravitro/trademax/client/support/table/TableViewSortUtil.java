/*
 * Turns a table's column order, sort order, visibility and widths into comma-joined spec strings
 * and back, leaving parsing and key matching to ColumnSpecs. Each overload without an ignore
 * argument passes null, so no column is left out. Order, visibility and width work on the columns
 * of one level. Sort is read from the table's sort order and applied to leaf columns found by
 * walking nested columns.
 */
package au.com.bravitro.trademax.client.support.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Reads and applies the column order, sort, visibility and width of a table as spec strings (see
 * {@link ColumnSpecs}); a null spec is never applied.
 */
public final class TableViewSortUtil {

    private TableViewSortUtil() {
    }

    public static String getOrderSpec(TableView<?> tableView) {
        return getOrderSpec(tableView, null);
    }

    public static String getOrderSpec(TableView<?> tableView, String ignoreSpec) {
        // Lists every top-level column, visible or not, in its current place, e.g.
        // "Name,Price,Qty".
        return ColumnSpecs.keys(tableView.getColumns(), ignoreSpec, column -> true);
    }

    /** The order of a column's child columns. */
    public static String getOrderSpec(TableColumn<?, ?> parentColumn) {
        return ColumnSpecs.keys(parentColumn.getColumns(), null, column -> true);
    }

    public static void setOrderSpec(TableView<?> tableView, String orderSpec) {
        setOrderSpec(tableView, orderSpec, null);
    }

    public static void setOrderSpec(TableView<?> tableView, String orderSpec, String ignoreSpec) {
        if (orderSpec != null) {
            // Keys in the spec that match no column add nothing, and columns the spec leaves out
            // keep their relative order after the named ones.
            ColumnSpecs.order(tableView.getColumns(), orderSpec, ignoreSpec);
        }
    }

    public static void setOrderSpec(TableColumn<?, ?> parentColumn, String orderSpec) {
        if (orderSpec != null) {
            // Only the children are reordered within their parent; the parent's own place comes
            // from the table-level spec.
            ColumnSpecs.order(parentColumn.getColumns(), orderSpec, null);
        }
    }

    public static String getSortSpec(TableView<?> tableView) {
        return getSortSpec(tableView, null);
    }

    /** The sort columns in priority order, each with A (ascending) or D (descending). */
    public static String getSortSpec(TableView<?> tableView, String ignoreSpec) {
        StringJoiner spec = new StringJoiner(",");
        for (TableColumn<?, ?> column : tableView.getSortOrder()) {
            if (ignoreSpec == null || !ignoreSpec.equals(ColumnSpecs.key(column))) {
                // Sorting by Price descending and then Name ascending gives "Price:D,Name:A".
                spec.add(ColumnSpecs.key(column) + ":" + (column.getSortType() == TableColumn.SortType.DESCENDING ? "D" : "A"));
            }
        }
        return spec.toString();
    }

    public static <T> void setSortSpec(TableView<T> tableView, String sortSpec) {
        if (sortSpec == null) {
            return;
        }
        // Columns are collected in spec order, so the first entry becomes the primary sort.
        List<TableColumn<T, ?>> sortOrder = new ArrayList<>();
        for (Map.Entry<String, String> entry : ColumnSpecs.parse(sortSpec).entrySet()) {
            for (TableColumn<T, ?> column : leaves(tableView.getColumns())) {
                // Only sortable leaf columns are taken. A key that matches nothing or an
                // unsortable column is dropped without notice, and every column sharing a key is
                // added.
                if (entry.getKey().equals(ColumnSpecs.key(column)) && column.isSortable()) {
                    // Any value but "D", including a missing one, means ascending.
                    column.setSortType("D".equals(entry.getValue()) ? TableColumn.SortType.DESCENDING : TableColumn.SortType.ASCENDING);
                    sortOrder.add(column);
                }
            }
        }
        // setAll replaces the whole sort order, so columns not named stop sorting, and an empty
        // spec clears sorting altogether.
        tableView.getSortOrder().setAll(sortOrder);
    }

    public static String getVisibleSpec(TableView<?> tableView) {
        return getVisibleSpec(tableView, null);
    }

    public static String getVisibleSpec(TableView<?> tableView, String ignoreSpec) {
        // Only top-level columns are checked, so a visible parent is listed whatever its children
        // show.
        return ColumnSpecs.keys(tableView.getColumns(), ignoreSpec, column -> column.isVisible());
    }

    /** Shows the columns the spec names and hides the others. */
    public static void setVisibleSpec(TableView<?> tableView, String visibleSpec) {
        if (visibleSpec != null) {
            // No ignored key here, so every top-level column is shown or hidden by the spec;
            // "Name" shows Name and hides all the others.
            ColumnSpecs.visible(tableView.getColumns(), visibleSpec, null, true);
        }
    }

    public static String getHiddenSpec(TableView<?> tableView) {
        return getHiddenSpec(tableView, null);
    }

    public static String getHiddenSpec(TableView<?> tableView, String ignoreSpec) {
        return ColumnSpecs.keys(tableView.getColumns(), ignoreSpec, column -> !column.isVisible());
    }

    public static void setHiddenSpec(TableView<?> tableView, String hiddenSpec) {
        setHiddenSpec(tableView, hiddenSpec, null);
    }

    /** Hides the columns the spec names and shows the others, the ignored column aside. */
    public static void setHiddenSpec(TableView<?> tableView, String hiddenSpec, String ignoreSpec) {
        if (hiddenSpec != null) {
            // Columns the spec does not name become visible, so an empty hidden spec shows every
            // column but the ignored one.
            ColumnSpecs.visible(tableView.getColumns(), hiddenSpec, ignoreSpec, false);
        }
    }

    public static String getWidthSpec(TableView<?> tableView) {
        return getWidthSpec(tableView, null);
    }

    public static String getWidthSpec(TableView<?> tableView, String ignoreSpec) {
        // Uses each column's current width, e.g. "Name:120.0".
        return ColumnSpecs.widths(tableView.getColumns(), ignoreSpec);
    }

    public static void setWidthSpec(TableView<?> tableView, String widthSpec) {
        if (widthSpec != null) {
            // Entries become preferred widths, and columns without an entry keep their width.
            ColumnSpecs.applyWidths(tableView.getColumns(), widthSpec);
        }
    }

    /**
     * Walks nested columns depth first and returns only the columns with no children, in list
     * order.
     */
    private static <T> List<TableColumn<T, ?>> leaves(List<TableColumn<T, ?>> columns) {
        List<TableColumn<T, ?>> leaves = new ArrayList<>();
        for (TableColumn<T, ?> column : columns) {
            if (column.getColumns().isEmpty()) {
                leaves.add(column);
            } else {
                leaves.addAll(leaves(column.getColumns()));
            }
        }
        return leaves;
    }
}
