package au.com.bravitro.trademax.client.jfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

/**
 * The elements of a source list in the order of a comparator (the source's order while it is
 * null). A new comparator sorts again.
 */
public class SortedTransformList<E> extends AbstractTransformList<E, E> {

    private final ObjectProperty<Comparator<? super E>> comparator = new SimpleObjectProperty<>(this, "comparator");

    public SortedTransformList(ObservableList<E> source, Comparator<? super E> comparator) {
        super(source);
        this.comparator.set(comparator);
        this.comparator.addListener(observable -> refresh());
        refresh();
    }

    @Override
    protected List<E> derive() {
        List<E> sorted = new ArrayList<>(source);
        Comparator<? super E> order = comparator.get();
        if (order != null) {
            sorted.sort(order);
        }
        return sorted;
    }

    public ObjectProperty<Comparator<? super E>> comparatorProperty() {
        return comparator;
    }
}
