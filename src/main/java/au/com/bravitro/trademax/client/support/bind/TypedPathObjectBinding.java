package au.com.bravitro.trademax.client.support.bind;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.util.Callback;

/**
 * The value at the end of a path of observable properties, such as the instruction type of the
 * current instruction of the selected order. It follows every step of the path, and is null where
 * a step is null.
 */
public class TypedPathObjectBinding<T> extends ObjectBinding<T> {

    private final ObservableValue<?> root;
    private final List<Callback<Object, ObservableValue<?>>> steps;
    private final List<Observable> followed = new ArrayList<>();

    private TypedPathObjectBinding(ObservableValue<?> root, List<Callback<Object, ObservableValue<?>>> steps) {
        this.root = root;
        this.steps = steps;
        follow(root);
    }

    public static <S> Builder<S> newBuilder(ObservableValue<S> root) {
        return new Builder<>(root, new ArrayList<>());
    }

    private void follow(Observable observable) {
        followed.add(observable);
        bind(observable);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T computeValue() {
        // The steps after the root may lead elsewhere now, so they are followed anew.
        for (Observable observable : followed.subList(1, followed.size())) {
            unbind(observable);
        }
        followed.subList(1, followed.size()).clear();
        Object current = root.getValue();
        for (Callback<Object, ObservableValue<?>> step : steps) {
            if (current == null) {
                return null;
            }
            ObservableValue<?> next = step.call(current);
            if (next == null) {
                return null;
            }
            follow(next);
            current = next.getValue();
        }
        return (T) current;
    }

    @Override
    public void dispose() {
        for (Observable observable : followed) {
            unbind(observable);
        }
        followed.clear();
    }

    /**
     * Builds the path one step at a time.
     */
    public static final class Builder<S> {

        private final ObservableValue<?> root;
        private final List<Callback<Object, ObservableValue<?>>> steps;

        private Builder(ObservableValue<?> root, List<Callback<Object, ObservableValue<?>>> steps) {
            this.root = root;
            this.steps = steps;
        }

        /** Goes on from the value to one of its properties. */
        @SuppressWarnings("unchecked")
        public <N> Builder<N> dot(Callback<S, ObservableValue<N>> step) {
            steps.add((Callback<Object, ObservableValue<?>>) (Callback<?, ?>) step);
            return new Builder<>(root, steps);
        }

        /** Ends the path at one of the value's properties. */
        @SuppressWarnings("unchecked")
        public <T> TypedPathObjectBinding<T> tail(Callback<S, ObservableValue<T>> step) {
            steps.add((Callback<Object, ObservableValue<?>>) (Callback<?, ?>) step);
            return new TypedPathObjectBinding<>(root, new ArrayList<>(steps));
        }
    }
}
