package au.com.bravitro.trademax.client.support.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumnBase;

/**
 * Column specs as saved in a widget's user data: column keys joined by commas, with ":value" after
 * each key where the spec holds a value (sort direction, width). A column's key is its id, else its
 * header text. One column, the ignored one, can be left out of a spec and out of its effects.
 */
final class ColumnSpecs {

    private ColumnSpecs() {
    }

    static String key(TableColumnBase<?, ?> column) {
        if (column.getId() != null) {
            return column.getId();
        }
        if (column.getText() != null && !column.getText().isEmpty()) {
            return column.getText();
        }
        return column.getGraphic() instanceof Label ? ((Label) column.getGraphic()).getText() : "";
    }

    private static boolean ignored(TableColumnBase<?, ?> column, String ignore) {
        return ignore != null && ignore.equals(key(column));
    }

    static String keys(List<? extends TableColumnBase<?, ?>> columns, String ignore, java.util.function.Predicate<TableColumnBase<?, ?>> filter) {
        StringJoiner spec = new StringJoiner(",");
        for (TableColumnBase<?, ?> column : columns) {
            if (!ignored(column, ignore) && filter.test(column)) {
                spec.add(key(column));
            }
        }
        return spec.toString();
    }

    static String widths(List<? extends TableColumnBase<?, ?>> columns, String ignore) {
        StringJoiner spec = new StringJoiner(",");
        for (TableColumnBase<?, ?> column : columns) {
            if (!ignored(column, ignore)) {
                spec.add(key(column) + ":" + column.getWidth());
            }
        }
        return spec.toString();
    }

    /** The entries of a spec, key to value (null where the entry has no value), in spec order. */
    static Map<String, String> parse(String spec) {
        Map<String, String> entries = new LinkedHashMap<>();
        if (spec == null || spec.isEmpty()) {
            return entries;
        }
        for (String entry : spec.split(",")) {
            int colon = entry.lastIndexOf(':');
            if (colon < 0) {
                entries.put(entry, null);
            } else {
                entries.put(entry.substring(0, colon), entry.substring(colon + 1));
            }
        }
        return entries;
    }

    /**
     * Puts the columns named in the spec first, in spec order, then the others in their present
     * order; the ignored column keeps its position.
     */
    static <C extends TableColumnBase<?, ?>> void order(ObservableList<C> columns, String spec, String ignore) {
        List<String> keys = new ArrayList<>(parse(spec).keySet());
        C ignoredColumn = null;
        int ignoredIndex = -1;
        List<C> rest = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            if (ignored(columns.get(i), ignore)) {
                ignoredColumn = columns.get(i);
                ignoredIndex = i;
            } else {
                rest.add(columns.get(i));
            }
        }
        List<C> ordered = new ArrayList<>();
        for (String key : keys) {
            for (C column : rest) {
                if (key.equals(key(column)) && !ordered.contains(column)) {
                    ordered.add(column);
                }
            }
        }
        for (C column : rest) {
            if (!ordered.contains(column)) {
                ordered.add(column);
            }
        }
        if (ignoredColumn != null) {
            ordered.add(Math.min(ignoredIndex, ordered.size()), ignoredColumn);
        }
        if (!ordered.equals(columns)) {
            columns.setAll(ordered);
        }
    }

    /** Makes each column visible exactly when the spec names it (or, hidden, when it does not). */
    static void visible(List<? extends TableColumnBase<?, ?>> columns, String spec, String ignore, boolean named) {
        List<String> keys = Arrays.asList(parse(spec).keySet().toArray(new String[0]));
        for (TableColumnBase<?, ?> column : columns) {
            if (!ignored(column, ignore)) {
                column.setVisible(keys.contains(key(column)) == named);
            }
        }
    }

    static void applyWidths(List<? extends TableColumnBase<?, ?>> columns, String spec) {
        Map<String, String> widths = parse(spec);
        for (TableColumnBase<?, ?> column : columns) {
            String width = widths.get(key(column));
            if (width != null) {
                try {
                    column.setPrefWidth(Double.parseDouble(width));
                } catch (NumberFormatException e) {
                    // a damaged entry leaves the column as it is
                }
            }
        }
    }
}
