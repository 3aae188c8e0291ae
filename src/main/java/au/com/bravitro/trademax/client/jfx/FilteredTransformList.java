package au.com.bravitro.trademax.client.jfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

/**
 * The elements of a source list that pass a predicate, in the order of a comparator (the
 * source's own order when the source is sorted by it). A new predicate filters again.
 */
public class FilteredTransformList<E> extends AbstractTransformList<E, E> {

    private final Comparator<? super E> comparator;
    private final ObjectProperty<Predicate<? super E>> predicate = new SimpleObjectProperty<>(this, "predicate");

    public FilteredTransformList(ObservableList<E> source, Comparator<? super E> comparator, Predicate<? super E> predicate) {
        super(source);
        this.comparator = comparator;
        this.predicate.set(predicate);
        this.predicate.addListener(observable -> refresh());
        refresh();
    }

    @Override
    protected List<E> derive() {
        Predicate<? super E> test = predicate.get();
        List<E> filtered = new ArrayList<>();
        for (E element : source) {
            if (test == null || test.test(element)) {
                filtered.add(element);
            }
        }
        if (comparator != null) {
            filtered.sort(comparator);
        }
        return filtered;
    }

    public ObjectProperty<Predicate<? super E>> predicateProperty() {
        return predicate;
    }
}
