/*
 * Holds a string that listeners observe through the read-only property API, replaced by its owner
 * with set or setValue, which behave alike; it reports no bean.
 */
package au.com.bravitro.trademax.client.jfx.observable;

import javafx.beans.property.ReadOnlyStringPropertyBase;

/**
 * A light observable String value without bean or name, that its owner sets.
 */
public class LiteStringObservable extends ReadOnlyStringPropertyBase {

    private String value;

    public LiteStringObservable() {
    }

    public LiteStringObservable(String initialValue) {
        this.value = initialValue;
    }

    @Override
    public String get() {
        return value;
    }

    public void set(String newValue) {
        // Strings are compared by identity, so an equal string held in another instance still
        // notifies listeners, while null to null fires nothing.
        if (value != newValue) {
            value = newValue;
            fireValueChangedEvent();
        }
    }

    public void setValue(String newValue) {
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
