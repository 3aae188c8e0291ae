/*
 * Wraps an observable list given at construction in a full list property with no bean; the
 * inherited set and bind still let it be replaced.
 */
package au.com.bravitro.trademax.client.jfx.observable;

import javafx.beans.property.ListPropertyBase;
import javafx.collections.ObservableList;

/**
 * A light observable list value without bean or name.
 */
public class LiteListObservable<E> extends ListPropertyBase<E> {

    public LiteListObservable(ObservableList<E> initialValue) {
        super(initialValue);
    }

    @Override
    public Object getBean() {
        return null;
    }

    @Override
    public String getName() {
        return "";
    }
}
