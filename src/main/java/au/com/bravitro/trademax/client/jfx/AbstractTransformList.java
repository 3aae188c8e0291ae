package au.com.bravitro.trademax.client.jfx;

import au.com.bravitro.trademax.client.support.Disposable;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableListBase;
import javafx.collections.WeakListChangeListener;

/**
 * A read-only list derived from a source list. On each change of the source, or of what the
 * derivation depends on, it derives its elements anew and reports the range that differs from
 * before, so that a list or table built on it sees only that range change.
 *
 * @param <S> the source's element type
 * @param <E> the element type
 */
abstract class AbstractTransformList<S, E> extends ObservableListBase<E> implements Disposable {

    protected final ObservableList<? extends S> source;
    private final ListChangeListener<S> sourceListener = change -> {
        if (!refresh()) {
            reportUpdate(change);
        }
    };
    private List<E> elements = new ArrayList<>();

    @SuppressWarnings("unchecked")
    AbstractTransformList(ObservableList<? extends S> source) {
        this.source = source;
        // Weak, so the source does not keep this list alive; this list holds the listener.
        ((ObservableList<S>) source).addListener(new WeakListChangeListener<>(sourceListener));
    }

    /**
     * The elements as derived from the source now.
     */
    protected abstract List<E> derive();

    /**
     * Derives the elements again and reports what changed; tells whether anything did.
     */
    protected final boolean refresh() {
        List<E> previous = elements;
        List<E> current = derive();
        int prefix = 0;
        int common = Math.min(previous.size(), current.size());
        while (prefix < common && previous.get(prefix) == current.get(prefix)) {
            prefix++;
        }
        int suffix = 0;
        while (suffix < common - prefix
                && previous.get(previous.size() - 1 - suffix) == current.get(current.size() - 1 - suffix)) {
            suffix++;
        }
        elements = current;
        List<E> removed = new ArrayList<>(previous.subList(prefix, previous.size() - suffix));
        int addedTo = current.size() - suffix;
        if (removed.isEmpty() && addedTo == prefix) {
            return false;
        }
        beginChange();
        if (!removed.isEmpty()) {
            nextRemove(prefix, removed);
        }
        if (addedTo > prefix) {
            nextAdd(prefix, addedTo);
        }
        endChange();
        return true;
    }

    /**
     * An element of the source updated in place leaves the same elements here, but a list derived
     * from this one may filter or sort on what changed: the elements are reported updated.
     */
    private void reportUpdate(ListChangeListener.Change<? extends S> change) {
        boolean updated = false;
        while (change.next()) {
            updated |= change.wasUpdated();
        }
        if (updated && !elements.isEmpty()) {
            beginChange();
            for (int i = 0; i < elements.size(); i++) {
                nextUpdate(i);
            }
            endChange();
        }
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    /**
     * Stops following the source.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void dispose() {
        ((ObservableList<S>) source).removeListener(sourceListener);
    }
}
