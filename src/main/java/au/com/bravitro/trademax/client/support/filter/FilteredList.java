/*
 * Keeps a filtered view of a source list: the subclass makes one boolean binding per source
 * element, and the view holds those whose binding is true. A source change or a flipped binding
 * runs refilter, which drops the bindings of departed elements, creates bindings for new ones,
 * rebuilds the visible list and fires a single change that replaces the whole view. Elements are
 * matched by identity, not equals.
 */
package au.com.bravitro.trademax.client.support.filter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableListBase;
import javafx.collections.WeakListChangeListener;

/**
 * The elements of a source list whose own binding (made by {@link #createElementBinding}) is true,
 * in source order. The view follows changes to the source and to every element's binding; an
 * element's binding is disposed when the element leaves the source.
 */
public abstract class FilteredList<E> extends ObservableListBase<E> {

    private final ObservableList<E> source;
    /**
     * Keyed by identity, so equal but distinct elements each get a binding, while repeats of one
     * instance share one.
     */
    private final Map<E, BooleanBinding> bindings = new IdentityHashMap<>();
    /**
     * The value last seen for each element, so elementChanged can tell whether a binding really
     * flipped.
     */
    private final Map<E, Boolean> shown = new IdentityHashMap<>();
    private List<E> filtered = new ArrayList<>();

    private final InvalidationListener elementChanged = observable -> {
        for (Map.Entry<E, BooleanBinding> entry : bindings.entrySet()) {
            if (entry.getValue() == observable) {
                // Refilters only when the binding's value now differs from the recorded one, so an
                // invalidation that leaves the value unchanged fires nothing.
                if (entry.getValue().get() != Boolean.TRUE.equals(shown.get(entry.getKey()))) {
                    refilter();
                }
                return;
            }
        }
    };
    private final ListChangeListener<E> sourceChanged = change -> refilter();
    /** Held here too, since a source such as ObservableListWeakWrapper holds its listeners only weakly. */
    private final WeakListChangeListener<E> weakSourceChanged = new WeakListChangeListener<>(sourceChanged);

    public FilteredList(ObservableList<E> source) {
        this.source = source;
        // The source gets only the weak wrapper and so does not keep this list alive.
        source.addListener(weakSourceChanged);
        refilter();
    }

    protected abstract BooleanBinding createElementBinding(E element);

    private void refilter() {
        Map<E, Boolean> present = new IdentityHashMap<>();
        for (E element : source) {
            present.put(element, Boolean.TRUE);
        }
        // Iterates over a copy of the keys so the map can be changed inside the loop.
        for (E gone : new ArrayList<>(bindings.keySet())) {
            if (!present.containsKey(gone)) {
                BooleanBinding binding = bindings.remove(gone);
                binding.removeListener(elementChanged);
                // Disposed once unhooked, so the subclass's binding can release whatever it
                // observes.
                binding.dispose();
                shown.remove(gone);
            }
        }
        List<E> next = new ArrayList<>();
        for (E element : source) {
            BooleanBinding binding = bindings.get(element);
            if (binding == null) {
                binding = createElementBinding(element);
                binding.addListener(elementChanged);
                bindings.put(element, binding);
            }
            // Reading the binding makes it valid again, which JavaFX requires before it sends
            // elementChanged another invalidation.
            boolean visible = binding.get();
            shown.put(element, visible);
            if (visible) {
                next.add(element);
            }
        }
        // Fires nothing when the same instances are visible in the same order, as after a change
        // that only touched hidden elements.
        if (sameElements(next, filtered)) {
            return;
        }
        List<E> previous = filtered;
        filtered = next;
        beginChange();
        // Reports the whole view as replaced: for a previous [a, b] and a next [a, c, b],
        // listeners see two elements replaced by three.
        nextReplace(0, filtered.size(), previous);
        endChange();
    }

    private static <T> boolean sameElements(List<T> a, List<T> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public E get(int index) {
        return filtered.get(index);
    }

    @Override
    public int size() {
        return filtered.size();
    }
}
