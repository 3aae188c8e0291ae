/*
 * Sums a BigDecimal property read from each row of an observable list. On every list change a
 * listener rebuilds the watched properties, and each property is bound so that a value change
 * invalidates the sum, which is then recomputed lazily.
 */
package au.com.bravitro.trademax.client.support.bind;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.util.Callback;

/**
 * The sum of one BigDecimal property of every row of a list, following both the rows and their
 * values. Null values count as zero; an empty list sums to zero.
 */
public class BigDecimalSumFromListPropertyBinding<T> extends ObjectBinding<BigDecimal> {

    private final ObservableList<T> rows;
    private final Callback<T, ObservableValue<BigDecimal>> property;
    /**
     * Kept in a field so that dispose can remove the very listener that was added.
     */
    private final ListChangeListener<T> rowsListener = change -> rebindRows();
    private final List<ObservableValue<BigDecimal>> values = new ArrayList<>();

    public BigDecimalSumFromListPropertyBinding(ObservableList<T> rows, Callback<T, ObservableValue<BigDecimal>> property) {
        this.rows = rows;
        this.property = property;
        rows.addListener(rowsListener);
        rebindRows();
    }

    private void rebindRows() {
        // Old properties are unbound first, so removed rows stop invalidating the sum.
        for (ObservableValue<BigDecimal> value : values) {
            unbind(value);
        }
        values.clear();
        for (T row : rows) {
            ObservableValue<BigDecimal> value = property.call(row);
            // A row whose callback gives null adds nothing to the sum; a row listed twice is bound
            // and counted twice.
            if (value != null) {
                values.add(value);
                bind(value);
            }
        }
        // Binding new properties does not invalidate by itself, so the sum is marked stale here to
        // take in added or removed rows.
        invalidate();
    }

    /**
     * The value for a list without rows.
     */
    protected BigDecimal emptyValue() {
        return BigDecimal.ZERO;
    }

    @Override
    protected BigDecimal computeValue() {
        // Checked against the rows rather than the bound values, so rows whose values are all null
        // still sum to zero.
        if (rows.isEmpty()) {
            return emptyValue();
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (ObservableValue<BigDecimal> value : values) {
            BigDecimal current = value.getValue();
            if (current != null) {
                sum = sum.add(current);
            }
        }
        return sum;
    }

    @Override
    public void dispose() {
        rows.removeListener(rowsListener);
        for (ObservableValue<BigDecimal> value : values) {
            unbind(value);
        }
        values.clear();
    }
}
