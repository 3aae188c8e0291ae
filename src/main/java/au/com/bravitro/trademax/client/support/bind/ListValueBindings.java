/*
 * Builds BigDecimal and Long bindings that fold a list of observables with one binary operator,
 * skipping nulls; each binding is invalidated when any listed value changes and recomputes by
 * walking the list in order.
 */
package au.com.bravitro.trademax.client.support.bind;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.BinaryOperator;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

/**
 * Bindings that combine a list of observable values: the least, the greatest and the sum of those
 * that are not null; null when all are null.
 */
public final class ListValueBindings {

    private ListValueBindings() {
    }

    public static ObjectBinding<BigDecimal> createMinBinding(List<ObservableValue<BigDecimal>> values) {
        return combine(values, BigDecimal::min);
    }

    public static ObjectBinding<BigDecimal> createMaxBinding(List<ObservableValue<BigDecimal>> values) {
        return combine(values, BigDecimal::max);
    }

    public static ObjectBinding<BigDecimal> createSumBigDecimalBinding(List<ObservableValue<BigDecimal>> values) {
        return combine(values, BigDecimal::add);
    }

    public static ObjectBinding<Long> createSumLongBinding(List<ObservableValue<Long>> values) {
        return combine(values, Long::sum);
    }

    private static <T> ObjectBinding<T> combine(final List<ObservableValue<T>> values, final BinaryOperator<T> operator) {
        // The dependencies are copied into an array at creation, so values added to the list later
        // are read in computeValue but not listened to.
        final ObservableValue<?>[] dependencies = values.toArray(new ObservableValue<?>[0]);
        return new ObjectBinding<T>() {
            {
                bind(dependencies);
            }

            @Override
            protected T computeValue() {
                T result = null;
                for (ObservableValue<T> value : values) {
                    T current = value.getValue();
                    if (current != null) {
                        // The first non-null value seeds the result: a sum over 2, null, 3 gives
                        // 5, and an empty or all-null list gives null rather than zero.
                        result = result == null ? current : operator.apply(result, current);
                    }
                }
                return result;
            }

            @Override
            public void dispose() {
                // Unbinds the same array that the initialiser bound.
                unbind(dependencies);
            }
        };
    }
}
