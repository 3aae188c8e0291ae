/*
 * Adapts the ObservableIntegerValue that a subclass picks from a row into the
 * ObservableValue<Integer> an Integer column needs.
 */
package au.com.bravitro.trademax.client.support.cell.value;

import javafx.beans.binding.IntegerExpression;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Cell value factory for rows that hold an int property, shown in an Integer column.
 */
public abstract class IntegerCellValueFactory<S> implements Callback<TableColumn.CellDataFeatures<S, Integer>, ObservableValue<Integer>> {

    @Override
    public ObservableValue<Integer> call(TableColumn.CellDataFeatures<S, Integer> features) {
        S value = features.getValue();
        if (value == null) {
            return null;
        }
        ObservableIntegerValue observable = getObservableValue(value);
        // asObject gives a boxed view that follows the int value, so the cell updates when the
        // row's value changes. A null row or a null observable gives no value.
        return observable == null ? null : IntegerExpression.integerExpression(observable).asObject();
    }

    protected abstract ObservableIntegerValue getObservableValue(S value);
}
