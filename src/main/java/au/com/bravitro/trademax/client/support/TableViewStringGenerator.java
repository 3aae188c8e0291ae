package au.com.bravitro.trademax.client.support;

import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

/**
 * Exports the visible columns of a table: the column texts as headers, the cell values as rows,
 * for the table's items or for a given list of items. A column's value can be overridden, and
 * columns that the table lacks can be added at the end.
 */
public class TableViewStringGenerator<T> extends AbstractStringTableGenerator {

    private final TableView<T> tableView;
    private final List<T> items;
    private final Map<TableColumn<T, ?>, Callback<T, ?>> overrides = new LinkedHashMap<>();
    private final Map<String, Callback<T, ?>> additionalColumns = new LinkedHashMap<>();

    public TableViewStringGenerator(TableView<T> tableView) {
        this(tableView, null);
    }

    public TableViewStringGenerator(TableView<T> tableView, List<T> items) {
        this.tableView = tableView;
        this.items = items;
    }

    /** Exports the column's values through the callback instead of the column's own values. */
    public void addColumnOverride(TableColumn<T, ?> column, Callback<T, ?> value) {
        overrides.put(column, value);
    }

    /** Adds a column after the table's own. */
    public void addAdditionalColumn(String header, Callback<T, ?> value) {
        additionalColumns.put(header, value);
    }

    @Override
    public List<List<Object>> generateTable(boolean stringValues) {
        List<TableColumn<T, ?>> columns = new ArrayList<>();
        for (TableColumn<T, ?> column : tableView.getVisibleLeafColumns()) {
            columns.add(column);
        }
        List<List<Object>> table = new ArrayList<>();
        List<Object> headers = new ArrayList<>();
        for (TableColumn<T, ?> column : columns) {
            headers.add(value(column.getText(), stringValues));
        }
        for (String header : additionalColumns.keySet()) {
            headers.add(value(header, stringValues));
        }
        table.add(headers);
        for (T item : items != null ? items : tableView.getItems()) {
            List<Object> row = new ArrayList<>();
            for (TableColumn<T, ?> column : columns) {
                Callback<T, ?> override = overrides.get(column);
                Object value;
                if (override != null) {
                    value = override.call(item);
                } else {
                    ObservableValue<?> cell = column.getCellObservableValue(item);
                    value = cell == null ? null : cell.getValue();
                }
                row.add(value(value, stringValues));
            }
            for (Callback<T, ?> additional : additionalColumns.values()) {
                row.add(value(additional.call(item), stringValues));
            }
            table.add(row);
        }
        return table;
    }
}
