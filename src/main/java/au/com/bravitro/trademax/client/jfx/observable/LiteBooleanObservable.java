/*
 * Holds a boolean that listeners observe through the read-only property API, changed only by its
 * owner through set or setValue; it reports no bean.
 */
package au.com.bravitro.trademax.client.jfx.observable;

import javafx.beans.property.ReadOnlyBooleanPropertyBase;

/**
 * A light observable boolean value without bean or name, that its owner sets.
 */
public class LiteBooleanObservable extends ReadOnlyBooleanPropertyBase {

    private boolean value;

    public LiteBooleanObservable() {
    }

    public LiteBooleanObservable(boolean initialValue) {
        this.value = initialValue;
    }

    @Override
    public boolean get() {
        return value;
    }

    public void set(boolean newValue) {
        // Listeners are notified only on a real change; setting the current value again fires
        // nothing, and setValue treats null as false.
        if (value != newValue) {
            value = newValue;
            fireValueChangedEvent();
        }
    }

    public void setValue(Boolean newValue) {
        set(newValue != null && newValue);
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
