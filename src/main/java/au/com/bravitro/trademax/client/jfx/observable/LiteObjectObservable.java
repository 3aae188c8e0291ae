/*
 * Holds an object that listeners observe through the read-only property API, replaced by its owner
 * with set or setValue, which behave alike; it reports no bean.
 */
package au.com.bravitro.trademax.client.jfx.observable;

import javafx.beans.property.ReadOnlyObjectPropertyBase;

/**
 * A light observable value without bean or name, that its owner sets.
 */
public class LiteObjectObservable<T> extends ReadOnlyObjectPropertyBase<T> {

    private T value;

    public LiteObjectObservable() {
    }

    public LiteObjectObservable(T initialValue) {
        this.value = initialValue;
    }

    @Override
    public T get() {
        return value;
    }

    public void set(T newValue) {
        // Compares by identity: an equal but distinct object still notifies listeners, while
        // setting the same instance again does not.
        if (value != newValue) {
            value = newValue;
            fireValueChangedEvent();
        }
    }

    public void setValue(T newValue) {
        set(newValue);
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
