package au.com.bravitro.trademax.client.support.cell.value;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;

/**
 * Cell value factory for a value computed once from the row; the cell does not follow later
 * changes.
 */
public abstract class ValueFactory<S, T> extends ObservableValueFactory<S, T> {

    @Override
    protected ObservableValue<T> getObservableValue(S value) {
        return new ReadOnlyObjectWrapper<>(getValue(value));
    }

    protected abstract T getValue(S value);
}
