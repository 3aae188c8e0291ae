package au.com.bravitro.trademax.client;

import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.widget.WidgetContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.collections.ListChangeListener;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Holds order specs in memory, one per key. Only keys given to the constructor are ever loaded
 * from the widget context. Nothing is written back here.
 */
public class TableColumnOrderManager {

    private static final Logger logger = Logger.getLogger(TableColumnOrderManager.class.getName());

    private final Map<String, String> tableColumnOrderMap = new HashMap<>();

    /**
     * Manages save/load and restore of column ordering/sorting orders.
     *
     * @param tableColumnOrderKeys the supported column keys used.
     */
    public TableColumnOrderManager(List<String> tableColumnOrderKeys) {
        for (String tableColumnOrderKey : tableColumnOrderKeys) {
            // An empty string means a known key has no stored order. getColumnOrder returns null
            // for keys that are not known.
            tableColumnOrderMap.put(tableColumnOrderKey, "");
        }
    }

    /**
     * Loads all the column orderings into memory from widget context/user data.
     * @param widgetContext The widget context which the data is saved.
     */
    public void loadColumnOrdering(WidgetContext widgetContext) {
        // Putting a value for an existing key does not change the map's structure, so this loop
        // does not throw ConcurrentModificationException.
        for (String orderSpecKey : tableColumnOrderMap.keySet()) {
            String orderSpec = widgetContext.getUserData(orderSpecKey);
            if (orderSpec != null) {
                // Null user data keeps the current value.
                tableColumnOrderMap.put(orderSpecKey, orderSpec);
            }
        }
    }

    /**
     * Loads the column ordering for a single supported key from the widget context.
     * @param orderSpecKey the supported order key look up.
     * @param widgetContext The widget context which the data is saved.
     */
    public void loadColumnOrdering(String orderSpecKey, WidgetContext widgetContext) {
        // Keys not passed to the constructor are ignored.
        if (tableColumnOrderMap.containsKey(orderSpecKey)) {
            String orderSpec = widgetContext.getUserData(orderSpecKey);
            if (orderSpec != null) {
                tableColumnOrderMap.put(orderSpecKey, orderSpec);
            }
        }
    }

    /**
     * After a view is fully initialised/loaded. Call this to ensure table's orderings
     * are looked up and put back in order.
     *
     * @param orderSpecKey  The supported order key lookup.
     * @param table a table view backed with column keys.
     */
    public <T> void orderColumnsAndRegister(String orderSpecKey, TableView<T> table) {
        // The saved order is applied before the listener is attached, so restoring it does not
        // immediately trigger a save.
        TableViewSortUtil.setOrderSpec(table, getColumnOrder(orderSpecKey));

        final ListChangeListener<TableColumn<T, ?>> columnChangeListener = createColumnOrderChangeListener(
            orderSpecKey,
            table
        );

        // When the table has no columns, later column changes are not tracked.
        if (columnChangeListener != null) {
            table.getColumns().addListener(columnChangeListener);
        }
    }

    /**
     * Creates a listener that stores the table's column ordering whenever its columns change.
     *
     * @param orderSpecKey the supported order key lookup.
     * @param table a table view backed with column keys.
     * @return listener to observe the change, or null if the table has no columns.
     */
    private <T> ListChangeListener<TableColumn<T, ?>> createColumnOrderChangeListener(
        final String orderSpecKey,
        final TableView<T> table
    ) {
        if (table == null || table.getColumns().isEmpty()) {
            logger.warning(String.format("Table has not been initialised correctly, unable to create listener for orderSpec: %s", orderSpecKey));
            return null;
        }

        return new ListChangeListener<TableColumn<T, ?>>() {
            @Override
            public void onChanged(Change<? extends TableColumn<T, ?>> c) {
                // On any column change, the spec is rebuilt from the whole table.
                setColumnOrder(orderSpecKey, TableViewSortUtil.getOrderSpec(table));
            }
        };
    }

    /**
     * Allows to manually set the column ordering string.
     */
    public void setColumnOrder(String orderKey, String orderSpec) {
        // An unknown key is added, and it then appears in getColumnOrderKeys and in later calls to
        // loadColumnOrdering.
        tableColumnOrderMap.put(orderKey, orderSpec);
    }

    public String getColumnOrder(String orderKey) {
        return tableColumnOrderMap.get(orderKey);
    }

    /**
     * Gets the registered order keys. Allows you to save them or return back to widget context.
     * @return the order keys.
     */
    public List<String> getColumnOrderKeys() {
        // This returns a copy of the keys, and their order is unspecified.
        return new ArrayList<>(tableColumnOrderMap.keySet());
    }

}
