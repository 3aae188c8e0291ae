/*
 * Sums the same per-row property as its parent but overrides emptyValue. An empty list therefore
 * gives null, while a non-empty list whose values are all null still sums to zero.
 */
package au.com.bravitro.trademax.client.support.bind;

import java.math.BigDecimal;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.util.Callback;

/**
 * Like {@link BigDecimalSumFromListPropertyBinding}, but null while the list has no rows.
 */
public class BigDecimalNullOnEmptySumFromListPropertyBinding<T> extends BigDecimalSumFromListPropertyBinding<T> {

    public BigDecimalNullOnEmptySumFromListPropertyBinding(ObservableList<T> rows, Callback<T, ObservableValue<BigDecimal>> property) {
        super(rows, property);
    }

    @Override
    protected BigDecimal emptyValue() {
        return null;
    }
}
