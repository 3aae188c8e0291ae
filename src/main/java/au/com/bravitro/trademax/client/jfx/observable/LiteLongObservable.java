/*
 * Holds a long that listeners observe through the read-only property API, while its owner changes
 * it with set or setValue; it reports no bean.
 */
package au.com.bravitro.trademax.client.jfx.observable;

import javafx.beans.property.ReadOnlyLongPropertyBase;

/**
 * A light observable long value without bean or name, that its owner sets.
 */
public class LiteLongObservable extends ReadOnlyLongPropertyBase {

    private long value;

    public LiteLongObservable() {
    }

    public LiteLongObservable(long initialValue) {
        this.value = initialValue;
    }

    @Override
    public long get() {
        return value;
    }

    public void set(long newValue) {
        // Notifies listeners only when the value differs; setValue turns null into 0 before the
        // comparison.
        if (value != newValue) {
            value = newValue;
            fireValueChangedEvent();
        }
    }

    public void setValue(Long newValue) {
        set(newValue == null ? 0L : newValue);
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
