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
     * Moves the element to where its new sort keys place it.
     */
    public void postUpdate(E element) {
        remove(element);
        add(element);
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
