/*
 * An observable list whose listeners do not keep their owners alive. Each listener added through
 * the ObservableList methods is wrapped in a weak FX listener before it goes on an inner FX array
 * list, and the wrapper is remembered under the original listener so that removing the original
 * finds its wrapper. All list reads and writes are passed to that inner list, which fires the
 * change events. addStrongListener skips the wrapping for a listener that must stay alive.
 */
package au.com.bravitro.trademax.client.support.listener;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;

/**
 * An observable array list that holds its listeners weakly, so that a listener does not keep its
 * owner alive; {@link #addStrongListener} holds one strongly.
 */
@SuppressWarnings("unchecked")
public class ObservableListWeakWrapper<E> extends AbstractList<E> implements ObservableList<E> {

    private final ObservableList<E> list = FXCollections.observableArrayList();
    /**
     * Maps each original listener to its weak wrapper. The keys are held weakly, so an entry goes
     * away once its listener is collected. The wrapper holds its listener only weakly, so the
     * value does not keep the key alive.
     */
    private final Map<Object, Object> weakListeners = new WeakHashMap<>();

    @Override
    public void addListener(ListChangeListener<? super E> listener) {
        // The unchecked cast is needed because the weak wrapper wants the exact element type.
        // Erasure makes it harmless at run time.
        WeakListChangeListener<E> weakListener = new WeakListChangeListener<>((ListChangeListener<E>) listener);
        weakListeners.put(listener, weakListener);
        list.addListener(weakListener);
    }

    @Override
    public void removeListener(ListChangeListener<? super E> listener) {
        // With no wrapper on record, the listener itself is removed, so a listener added through
        // addStrongListener can also be taken off here.
        Object weakListener = weakListeners.remove(listener);
        list.removeListener(weakListener != null ? (ListChangeListener<? super E>) weakListener : listener);
    }

    @Override
    public void addListener(InvalidationListener listener) {
        // Invalidation listeners get the same treatment as change listeners, with their own weak
        // wrapper type kept in the same map.
        WeakInvalidationListener weakListener = new WeakInvalidationListener(listener);
        weakListeners.put(listener, weakListener);
        list.addListener(weakListener);
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        Object weakListener = weakListeners.remove(listener);
        list.removeListener(weakListener != null ? (InvalidationListener) weakListener : listener);
    }

    /** Adds a listener that this list keeps alive. */
    public void addStrongListener(ListChangeListener<? super E> listener) {
        // Goes straight on the inner list, so no map entry is made and the list holds a strong
        // reference to it.
        list.addListener(listener);
    }

    public void removeStrongListener(ListChangeListener<? super E> listener) {
        list.removeListener(listener);
    }

    /**
     * get, size, set, add and remove are the methods AbstractList builds its iterator, contains
     * and the other inherited operations on.
     */
    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public E set(int index, E element) {
        return list.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        list.add(index, element);
    }

    @Override
    public E remove(int index) {
        return list.remove(index);
    }

    /**
     * The bulk operations are passed on instead of being inherited. The inner list then reports
     * the whole batch as one change, rather than one change for each element as AbstractList's
     * loop over add would.
     */
    @Override
    public boolean addAll(Collection<? extends E> elements) {
        return list.addAll(elements);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> elements) {
        return list.addAll(index, elements);
    }

    @Override
    public boolean removeAll(Collection<?> elements) {
        return list.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection<?> elements) {
        return list.retainAll(elements);
    }

    @Override
    public void clear() {
        list.clear();
    }

    @Override
    public boolean addAll(E... elements) {
        return list.addAll(elements);
    }

    @Override
    public boolean setAll(E... elements) {
        return list.setAll(elements);
    }

    @Override
    public boolean setAll(Collection<? extends E> elements) {
        return list.setAll(elements);
    }

    @Override
    public boolean removeAll(E... elements) {
        return list.removeAll(elements);
    }

    @Override
    public boolean retainAll(E... elements) {
        return list.retainAll(elements);
    }

    /**
     * Removes the range from index from up to, but not including, index to.
     */
    @Override
    public void remove(int from, int to) {
        list.remove(from, to);
    }
}
