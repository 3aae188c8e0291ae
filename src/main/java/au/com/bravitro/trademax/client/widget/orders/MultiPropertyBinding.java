/*
 * Ties a fixed value to any number of observables: computeValue always returns the constructor's
 * value, but a change in any dependency invalidates the binding so observers re-read it. dispose
 * unbinds that same array.
 */
package au.com.bravitro.trademax.client.widget.orders;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class MultiPropertyBinding<T> extends ObjectBinding<T> {

    private final T value;
    private final Observable[] dependencies;

    public MultiPropertyBinding(final T value, final Observable... dependencies) {
        this.value = value;
        this.dependencies = dependencies;
        bind(dependencies);
    }

    @Override
    public void dispose() {
        unbind(dependencies);
    }

    /**
     * Builds a new observable list from the array on each call, so changing it leaves the binding
     * untouched.
     */
    public ObservableList<?> getDependencies() {
        return FXCollections.observableArrayList(dependencies);
    }

    @Override
    protected T computeValue() {
        return value;
    }
}
