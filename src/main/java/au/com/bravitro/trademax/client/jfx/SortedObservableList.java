package au.com.bravitro.trademax.client.jfx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.collections.ModifiableObservableListBase;

/**
 * An observable list kept in the order of a comparator: {@link #add(Object)} inserts where the
 * element belongs. An element whose sort keys changed is moved to its new place by
 * {@link #postUpdate(Object)}; it stays in the list whether or not that follows {@link #preUpdate(Object)}.
 */
public class SortedObservableList<E> extends ModifiableObservableListBase<E> {

    private final List<E> elements;
    private final Comparator<? super E> comparator;

    public SortedObservableList(List<E> elements, Comparator<? super E> comparator) {
        this.elements = new ArrayList<>(elements);
        this.comparator = comparator;
        this.elements.sort(comparator);
    }

    @Override
    public boolean add(E element) {
        int index = Collections.binarySearch(elements, element, comparator);
        add(index < 0 ? -index - 1 : index, element);
        return true;
    }

    @Override
    public boolean remove(Object element) {
        int index = indexOfElement(element);
        if (index < 0) {
            return false;
        }
        remove(index);
        return true;
    }

    /**
     * Marks the start of a change to the element's sort keys; the callers skip postUpdate when nothing changed.
     */
    public void preUpdate(E element) {
    }

    /**
     * Moves the element to where its new sort keys place it, reported as a permutation and an
     * update, so that a selection follows the element instead of losing it to a removal.
     */
    public void postUpdate(E element) {
        int from = indexOfElement(element);
        if (from < 0) {
            add(element);
            return;
        }
        elements.remove(from);
        int to = Collections.binarySearch(elements, element, comparator);
        to = to < 0 ? -to - 1 : to;
        elements.add(to, element);
        beginChange();
        if (to != from) {
            int low = Math.min(from, to);
            int[] permutation = new int[Math.abs(to - from) + 1];
            for (int i = 0; i < permutation.length; i++) {
                int index = low + i;
                permutation[i] = index == from ? to : from < to ? index - 1 : index + 1;
            }
            nextPermutation(low, low + permutation.length, permutation);
        }
        nextUpdate(to);
        endChange();
    }

    @SuppressWarnings("unchecked")
    private int indexOfElement(Object element) {
        try {
            int index = Collections.binarySearch(elements, (E) element, comparator);
            if (index >= 0 && elements.get(index) == element) {
                return index;
            }
        } catch (ClassCastException e) {
            return -1;
        }
        return elements.indexOf(element);
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    protected void doAdd(int index, E element) {
        elements.add(index, element);
    }

    @Override
    protected E doSet(int index, E element) {
        return elements.set(index, element);
    }

    @Override
    protected E doRemove(int index) {
        return elements.remove(index);
    }
}
