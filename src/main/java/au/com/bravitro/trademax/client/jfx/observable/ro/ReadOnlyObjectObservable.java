/*
 * Holds an object fixed at construction behind the read-only property API, so listeners added to
 * it are never called; it reports no bean.
 */
package au.com.bravitro.trademax.client.jfx.observable.ro;

import javafx.beans.property.ReadOnlyObjectPropertyBase;

/**
 * An observable value that never changes.
 */
public class ReadOnlyObjectObservable<T> extends ReadOnlyObjectPropertyBase<T> {

    private static final ReadOnlyObjectObservable<?> NULL_INSTANCE = new ReadOnlyObjectObservable<>(null);

    private final T value;

    public ReadOnlyObjectObservable(T value) {
        this.value = value;
    }

    /**
     * The shared observable whose value is always null.
     */
    @SuppressWarnings("unchecked")
    public static <T> ReadOnlyObjectObservable<T> nullInstance() {
        // The unchecked cast holds for any T because the shared instance's value is null and never
        // changes.
        return (ReadOnlyObjectObservable<T>) NULL_INSTANCE;
    }

    @Override
    public T get() {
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
