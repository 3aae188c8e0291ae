/*
 * Holds an int that listeners observe through the read-only property API, while its owner changes
 * it with set or setValue; it reports no bean.
 */
package au.com.bravitro.trademax.client.jfx.observable;

import javafx.beans.property.ReadOnlyIntegerPropertyBase;

/**
 * A light observable int value without bean or name, that its owner sets.
 */
public class LiteIntegerObservable extends ReadOnlyIntegerPropertyBase {

    private int value;

    public LiteIntegerObservable() {
    }

    public LiteIntegerObservable(int initialValue) {
        this.value = initialValue;
    }

    @Override
    public int get() {
        return value;
    }

    public void set(int newValue) {
        // Notifies listeners only when the value differs; setValue turns null into 0 before the
        // comparison.
        if (value != newValue) {
            value = newValue;
            fireValueChangedEvent();
        }
    }

    public void setValue(Integer newValue) {
        set(newValue == null ? 0 : newValue);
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
