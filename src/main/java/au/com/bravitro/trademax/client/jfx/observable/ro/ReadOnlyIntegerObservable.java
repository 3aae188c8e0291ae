/*
 * Holds an int fixed at construction behind the read-only property API; with no setter and no
 * event fired, listeners added to it are never called.
 */
package au.com.bravitro.trademax.client.jfx.observable.ro;

import javafx.beans.property.ReadOnlyIntegerPropertyBase;

/**
 * An observable int that never changes.
 */
public class ReadOnlyIntegerObservable extends ReadOnlyIntegerPropertyBase {

    private final int value;

    public ReadOnlyIntegerObservable(int value) {
        this.value = value;
    }

    @Override
    public int get() {
        return value;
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
