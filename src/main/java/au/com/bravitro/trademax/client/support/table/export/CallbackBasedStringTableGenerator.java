/*
 * Builds an export table from items through per-column callbacks: a header row, then one row per
 * item in list order, then the totals row if one was set. Every cell passes through value(), so
 * the stringValues flag decides between text and typed values.
 */
package au.com.bravitro.trademax.client.support.table.export;

import java.util.ArrayList;
import java.util.List;

import javafx.util.Callback;

/**
 * A table of one row per item, whose column i holds what callback i gives for the item, under
 * header i; an optional totals row closes it.
 */
public class CallbackBasedStringTableGenerator<T> extends AbstractStringTableGenerator {

    /**
     * The lists are held as given, not copied, so a change to them before generateTable shows in
     * the table.
     */
    private final List<T> items;
    private final List<String> headers;
    private final List<Callback<T, Object>> callbacks;
    private List<Object> totalsRow;

    public CallbackBasedStringTableGenerator(List<T> items, List<String> headers, List<Callback<T, Object>> callbacks) {
        this.items = items;
        this.headers = headers;
        this.callbacks = callbacks;
    }

    public void setTotalsRow(List<Object> totalsRow) {
        this.totalsRow = totalsRow;
    }

    @Override
    public List<List<Object>> generateTable(boolean stringValues) {
        List<List<Object>> table = new ArrayList<>();
        List<Object> headerRow = new ArrayList<>();
        for (String header : headers) {
            headerRow.add(value(header, stringValues));
        }
        table.add(headerRow);
        for (T item : items) {
            List<Object> row = new ArrayList<>();
            for (Callback<T, Object> callback : callbacks) {
                row.add(value(callback.call(item), stringValues));
            }
            table.add(row);
        }
        // A null totals row, the default, adds no closing row.
        if (totalsRow != null) {
            List<Object> row = new ArrayList<>();
            for (Object total : totalsRow) {
                row.add(value(total, stringValues));
            }
            table.add(row);
        }
        return table;
    }
}
