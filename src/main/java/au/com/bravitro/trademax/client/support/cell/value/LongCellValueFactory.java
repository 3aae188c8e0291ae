/*
 * Adapts the ObservableLongValue that a subclass picks from a row into the ObservableValue<Long> a
 * Long column needs.
 */
package au.com.bravitro.trademax.client.support.cell.value;

import javafx.beans.binding.LongExpression;
import javafx.beans.value.ObservableLongValue;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Cell value factory for rows that hold a long property, shown in a Long column.
 */
public abstract class LongCellValueFactory<S> implements Callback<TableColumn.CellDataFeatures<S, Long>, ObservableValue<Long>> {

    @Override
    public ObservableValue<Long> call(TableColumn.CellDataFeatures<S, Long> features) {
        S value = features.getValue();
        if (value == null) {
            return null;
        }
        ObservableLongValue observable = getObservableValue(value);
        // asObject gives a boxed view that follows the long value, so the cell tracks changes. A
        // null row or a null observable yields null instead.
        return observable == null ? null : LongExpression.longExpression(observable).asObject();
    }

    protected abstract ObservableLongValue getObservableValue(S value);
}
