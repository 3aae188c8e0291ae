package au.com.bravitro.trademax.client.jfx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.collections.ObservableList;

/**
 * A source list with each element mapped to another type.
 *
 * @param <T> the element type
 * @param <S> the source's element type
 */
public class TypeTransformList<T, S> extends AbstractTransformList<S, T> {

    private final Function<? super S, ? extends T> mapping;

    public TypeTransformList(ObservableList<S> source, Function<? super S, ? extends T> mapping) {
        super(source);
        this.mapping = mapping;
        refresh();
    }

    @Override
    protected List<T> derive() {
        List<T> mapped = new ArrayList<>(source.size());
        for (S element : source) {
            mapped.add(mapping.apply(element));
        }
        return mapped;
    }
}
