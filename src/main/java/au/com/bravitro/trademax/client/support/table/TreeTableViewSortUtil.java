/*
 * Reads and writes a tree table's top-level column order, sort order, visibility and widths as
 * spec strings. The getters build text from the columns and the setters apply text back to them.
 * Each setter leaves the table untouched when given null. Only the sort spec is built and parsed
 * here in full; the others go through the shared ColumnSpecs helpers.
 */
package au.com.bravitro.trademax.client.support.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

/**
 * Tree table counterpart of {@link TableViewSortUtil}, for top-level columns.
 */
public final class TreeTableViewSortUtil {

    private TreeTableViewSortUtil() {
    }

    public static String getOrderSpec(TreeTableView<?> tableView) {
        return ColumnSpecs.keys(tableView.getColumns(), null, column -> true);
    }

    public static void setOrderSpec(TreeTableView<?> tableView, String orderSpec) {
        if (orderSpec != null) {
            ColumnSpecs.order(tableView.getColumns(), orderSpec, null);
        }
    }

    /**
     * Gives one comma-joined entry per column of the sort order, in that order: the column's key,
     * a colon, then D for descending or A for ascending. An empty sort order gives an empty
     * string.
     */
    public static String getSortSpec(TreeTableView<?> tableView) {
        StringJoiner spec = new StringJoiner(",");
        for (TreeTableColumn<?, ?> column : tableView.getSortOrder()) {
            spec.add(ColumnSpecs.key(column) + ":" + (column.getSortType() == TreeTableColumn.SortType.DESCENDING ? "D" : "A"));
        }
        return spec.toString();
    }

    public static <T> void setSortSpec(TreeTableView<T> tableView, String sortSpec) {
        if (sortSpec == null) {
            return;
        }
        // Entries are matched in the parsed map's iteration order. Only sortable top-level columns
        // whose key matches are taken, so unknown keys are skipped, and any value other than D
        // sets ascending.
        List<TreeTableColumn<T, ?>> sortOrder = new ArrayList<>();
        for (Map.Entry<String, String> entry : ColumnSpecs.parse(sortSpec).entrySet()) {
            for (TreeTableColumn<T, ?> column : tableView.getColumns()) {
                if (entry.getKey().equals(ColumnSpecs.key(column)) && column.isSortable()) {
                    column.setSortType("D".equals(entry.getValue()) ? TreeTableColumn.SortType.DESCENDING : TreeTableColumn.SortType.ASCENDING);
                    sortOrder.add(column);
                }
            }
        }
        // Replaces the whole sort order, so a column that sorted before but is not named in the
        // spec stops sorting.
        tableView.getSortOrder().setAll(sortOrder);
    }

    public static String getVisibleSpec(TreeTableView<?> tableView) {
        return ColumnSpecs.keys(tableView.getColumns(), null, column -> column.isVisible());
    }

    public static String getHiddenSpec(TreeTableView<?> tableView) {
        return ColumnSpecs.keys(tableView.getColumns(), null, column -> !column.isVisible());
    }

    /** Hides the columns the spec names and shows the others. */
    public static void setHiddenSpec(TreeTableView<?> tableView, String hiddenSpec) {
        if (hiddenSpec != null) {
            ColumnSpecs.visible(tableView.getColumns(), hiddenSpec, null, false);
        }
    }

    public static String getWidthSpec(TreeTableView<?> tableView) {
        return ColumnSpecs.widths(tableView.getColumns(), null);
    }

    public static void setWidthSpec(TreeTableView<?> tableView, String widthSpec) {
        if (widthSpec != null) {
            ColumnSpecs.applyWidths(tableView.getColumns(), widthSpec);
        }
    }
}
