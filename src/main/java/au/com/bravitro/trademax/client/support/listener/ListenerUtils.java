package au.com.bravitro.trademax.client.support.listener;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.WeakListChangeListener;

/**
 * Adds a listener and hands back the {@link RemoveHandler} that detaches it again.
 */
public final class ListenerUtils {

    private ListenerUtils() {
    }

    public static <T> RemoveHandler addListener(final ObservableValue<T> observable, final ChangeListener<? super T> listener) {
        observable.addListener(listener);
        return () -> observable.removeListener(listener);
    }

    public static <E> RemoveHandler addListener(final ObservableList<E> list, final ListChangeListener<? super E> listener) {
        list.addListener(listener);
        return () -> list.removeListener(listener);
    }

    public static <K, V> RemoveHandler addListener(final ObservableMap<K, V> map, final MapChangeListener<? super K, ? super V> listener) {
        map.addListener(listener);
        return () -> map.removeListener(listener);
    }

    public static RemoveHandler addListener(final Observable observable, final InvalidationListener listener) {
        observable.addListener(listener);
        return () -> observable.removeListener(listener);
    }

    /**
     * Adds the listener to the list weakly: the list does not keep it alive, the returned handler
     * does. The listener stops once the handler is removed or dropped.
     */
    @SuppressWarnings("unchecked")
    public static <E> RemoveHandler addWeakListener(final ObservableList<E> list, final ListChangeListener<? super E> listener) {
        final WeakListChangeListener<E> weakListener = new WeakListChangeListener<>((ListChangeListener<E>) listener);
        list.addListener(weakListener);
        return new RemoveHandler() {
            // Held here so that the listener lives as long as this handler.
            @SuppressWarnings("unused")
            private final ListChangeListener<? super E> strongListener = listener;

            @Override
            public void remove() {
                list.removeListener(weakListener);
            }
        };
    }
}
