/*
 * Holds a string fixed at construction behind the read-only property API, so listeners are never
 * called; nullInstance hands out one shared instance for a null string instead of a new one each
 * time.
 */
package au.com.bravitro.trademax.client.jfx.observable.ro;

import javafx.beans.property.ReadOnlyStringPropertyBase;

/**
 * An observable string that never changes.
 */
public class ReadOnlyStringObservable extends ReadOnlyStringPropertyBase {

    private static final ReadOnlyStringObservable NULL_INSTANCE = new ReadOnlyStringObservable(null);

    private final String value;

    public ReadOnlyStringObservable(String value) {
        this.value = value;
    }

    /**
     * The shared observable whose value is always null.
     */
    public static ReadOnlyStringObservable nullInstance() {
        return NULL_INSTANCE;
    }

    @Override
    public String get() {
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
