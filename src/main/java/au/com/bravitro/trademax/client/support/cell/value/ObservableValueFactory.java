/*
 * Base cell value factory: call takes the row from the cell data features and passes it to
 * getObservableValue. create builds an instance from a getter function instead of a subclass.
 */
package au.com.bravitro.trademax.client.support.cell.value;

import java.util.function.Function;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Cell value factory that hands a row to {@link #getObservableValue(Object)}; a missing row gives
 * no value.
 */
public abstract class ObservableValueFactory<S, T> implements Callback<TableColumn.CellDataFeatures<S, T>, ObservableValue<T>> {

    /**
     * Whatever observable the getter returns is what the column uses, so returning a row property
     * keeps the cell live.
     */
    public static <S, T> ObservableValueFactory<S, T> create(final Function<S, ? extends ObservableValue<T>> getter) {
        return new ObservableValueFactory<S, T>() {
            @Override
            protected ObservableValue<T> getObservableValue(S value) {
                return getter.apply(value);
            }
        };
    }

    @Override
    public ObservableValue<T> call(TableColumn.CellDataFeatures<S, T> features) {
        S value = features.getValue();
        // A null row returns null without calling the subclass, so getObservableValue never
        // receives null.
        return value == null ? null : getObservableValue(value);
    }

    protected abstract ObservableValue<T> getObservableValue(S value);
}
