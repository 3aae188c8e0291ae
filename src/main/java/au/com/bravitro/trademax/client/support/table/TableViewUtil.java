package au.com.bravitro.trademax.client.support.table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Table view helpers.
 */
public final class TableViewUtil {

    private TableViewUtil() {
    }

    /**
     * Releases a table that is no longer shown: its rows, sort order, row and column factories and
     * context menu, so nothing it was bound to keeps it or its rows alive.
     */
    public static void destroy(TableView<?> tableView) {
        if (tableView == null) {
            return;
        }
        tableView.setItems(FXCollections.observableArrayList());
        tableView.getSortOrder().clear();
        if (!tableView.contextMenuProperty().isBound()) {
            tableView.setContextMenu(null);
        }
        tableView.setRowFactory(null);
        for (TableColumn<?, ?> column : tableView.getColumns()) {
            destroy(column);
        }
    }

    private static void destroy(TableColumn<?, ?> column) {
        column.setCellValueFactory(null);
        for (TableColumn<?, ?> child : column.getColumns()) {
            destroy(child);
        }
    }

    /**
     * Destroys every table view inside the node, the node itself included.
     */
    public static void destroyChildTables(Node node) {
        if (node instanceof TableView) {
            destroy((TableView<?>) node);
        } else if (node instanceof Parent) {
            for (Node child : new ArrayList<>(((Parent) node).getChildrenUnmodifiable())) {
                destroyChildTables(child);
            }
        }
    }

    public static void disableSorting(TableView<?> tableView) {
        for (TableColumn<?, ?> column : tableView.getColumns()) {
            disableSorting(column);
        }
    }

    private static void disableSorting(TableColumn<?, ?> column) {
        column.setSortable(false);
        for (TableColumn<?, ?> child : column.getColumns()) {
            disableSorting(child);
        }
    }

    /**
     * Sorts the table. A table that registers comparators under the properties "FirstComparator"
     * (a grouping that always comes first), "ColumnComparator" (on each column of its sort order)
     * and "UndefinedComparator" (the order that breaks ties) has its rows sorted by them in that
     * order; any other table sorts by its own sort policy.
     */
    @SuppressWarnings("unchecked")
    public static <T> void sort(TableView<T> tableView) {
        Comparator<T> first = (Comparator<T>) tableView.getProperties().get("FirstComparator");
        Comparator<T> undefined = (Comparator<T>) tableView.getProperties().get("UndefinedComparator");
        if (first == null && undefined == null) {
            tableView.sort();
            return;
        }
        Comparator<T> comparator = first != null ? first : (a, b) -> 0;
        for (TableColumn<T, ?> column : tableView.getSortOrder()) {
            Comparator<T> byColumn = (Comparator<T>) column.getProperties().get("ColumnComparator");
            if (byColumn != null) {
                comparator = comparator.thenComparing(column.getSortType() == TableColumn.SortType.DESCENDING ? byColumn.reversed() : byColumn);
            }
        }
        if (undefined != null) {
            comparator = comparator.thenComparing(undefined);
        }
        FXCollections.sort(tableView.getItems(), comparator);
    }

    /**
     * Sorts again by the current sort order, for rows whose values changed in place.
     */
    public static <T> void reSort(TableView<T> tableView) {
        List<TableColumn<T, ?>> sortOrder = new ArrayList<>(tableView.getSortOrder());
        tableView.getSortOrder().clear();
        tableView.getSortOrder().addAll(sortOrder);
    }

    public static void scrollToTop(TableView<?> tableView) {
        tableView.scrollTo(0);
    }

    /**
     * Moves the table's scroll bar of the given orientation to the value.
     */
    public static void setScrollValue(TableView<?> tableView, Orientation orientation, double value) {
        for (Node node : tableView.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar && ((ScrollBar) node).getOrientation() == orientation) {
                ((ScrollBar) node).setValue(value);
            }
        }
    }
}
