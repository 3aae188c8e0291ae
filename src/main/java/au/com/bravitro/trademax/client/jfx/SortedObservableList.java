package au.com.bravitro.trademax.client.jfx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.collections.ModifiableObservableListBase;

/**
 * An observable list kept in the order of a comparator: {@link #add(Object)} inserts where the
 * element belongs. An element whose sort keys are about to change is taken out by
 * {@link #preUpdate(Object)} and put back by {@link #postUpdate(Object)}.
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
     * Takes the element out while its sort keys are still the old ones.
     */
    public void preUpdate(E element) {
        remove(element);
    }

    /**
     * Puts the element back where its new sort keys place it.
     */
    public void postUpdate(E element) {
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
