/*
 * Builds chainable comparators from key extractors, including keys held in JavaFX observable
 * values. The static comp factories turn one key into a Comparators: object keys go through
 * NullsComparator with nullFirst false, so null keys sort after all others, while int, long and
 * double keys reuse the JDK comparingInt, comparingLong and comparingDouble comparators inside
 * ComparatorsWrapper. Each default then method builds the same kind of comparator for a further
 * key and chains it through then(Comparators), which consults the later key only on ties.
 */
package au.com.bravitro.trademax.client.util;

import java.util.Comparator;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import javafx.beans.value.ObservableDoubleValue;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableLongValue;
import javafx.beans.value.ObservableValue;

/**
 * More comparators
 *
 * @param <T>
 */
public interface Comparators<T> extends Comparator<T> {
    /**
     * Constructs a comparator 
     * @param keyExtractor
     * @return a comparator 
     */
    static <T, U extends Comparable<? super U>> Comparators<T> comp(Function<? super T, ? extends U> keyExtractor) {
        // With nullFirst false a null key sorts after every non-null key, and two null keys
        // compare as equal.
        return new NullsComparator<T, U>(false, keyExtractor);
    }

    static <T, U extends Comparable<? super U>> Comparators<T> compInt(ToIntFunction<? super T> keyExtractor) {
        // Primitive keys cannot be null, so the primitive factories need no null handling.
        return new ComparatorsWrapper<>(Comparator.comparingInt(keyExtractor));
    }

    static <T, U extends Comparable<? super U>> Comparators<T> compDouble(ToDoubleFunction<? super T> keyExtractor) {
        // comparingDouble compares with Double.compare, so NaN sorts above every other value and
        // -0.0 sorts before 0.0.
        return new ComparatorsWrapper<>(Comparator.comparingDouble(keyExtractor));
    }

    static <T, U extends Comparable<? super U>> Comparators<T> compLong(ToLongFunction<? super T> keyExtractor) {
        return new ComparatorsWrapper<>(Comparator.comparingLong(keyExtractor));
    }

    static <T, U extends Comparable<? super U>> Comparators<T> compObs(Function<? super T,ObservableValue<? extends U>> keyExtractor) {
        // A null observable and an observable holding null both yield a null key, so either case
        // sorts last.
        return new NullsComparator<T, U>(false, t-> {
        	ObservableValue<? extends U> observable = keyExtractor.apply(t);
        	return observable != null ? observable.getValue() : null;
        });
    }
    
    static <T, U extends Comparable<? super U>> Comparators<T> compObsInt(Function<? super T, ObservableIntegerValue> keyExtractor) {
        // Unlike compObs, get() is called on the extractor's result directly, so the observable
        // must not be null.
        return new ComparatorsWrapper<>(Comparator.comparingInt(t -> keyExtractor.apply(t).get()));
    }

    static <T, U extends Comparable<? super U>> Comparators<T> compObsDouble(Function<? super T, ObservableDoubleValue> keyExtractor) {
        return new ComparatorsWrapper<>(Comparator.comparingDouble(value -> keyExtractor.apply(value).get()));
    }

    static <T, U extends Comparable<? super U>> Comparators<T> compObsLong(Function<? super T, ObservableLongValue> keyExtractor) {
        return new ComparatorsWrapper<>(Comparator.comparingLong(value -> keyExtractor.apply(value).get()));
    }
 
    /**
     * Returns a lexicographic-order comparator with another comparator. 
     */
    default <U extends Comparable<? super U>> Comparators<T> then(Function<? super T, ? extends U> keyExtractor) {
    	return then(comp(keyExtractor));
    }

    /**
     * Returns a lexicographic-ordering comparator with another comparator. 
     */
    default Comparators<T> thenInt(ToIntFunction<? super T> keyExtractor) {
    	return then(compInt(keyExtractor));
    }

    /**
     * Returns a lexicographic-ordering comparator with another comparator. 
     */
    default Comparators<T> thenDouble(ToDoubleFunction<? super T> keyExtractor) {
    	return then(compDouble(keyExtractor));
    }
    

    /**
     * Returns a lexicographic-ordering comparator with another comparator. 
     */
    default Comparators<T> thenLong(ToLongFunction<? super T> keyExtractor) {
    	return then(compLong(keyExtractor));
    }


    /**
     * Returns a lexicographic-ordering comparator with another comparator. 
     */
    default <U extends Comparable<? super U>> Comparators<T> thenObs(Function<? super T, ObservableValue<? extends U>> keyExtractor) {
    	return then(compObs(keyExtractor));
    }
    
    /**
     * Returns a lexicographic-ordering comparator with another comparator. 
     */
    default Comparators<T> thenObsInt(Function<? super T, ObservableIntegerValue> keyExtractor) {
    	return then(compObsInt(keyExtractor));
    }

    /**
     * Returns a lexicographic-ordering comparator with another comparator. 
     */
    default Comparators<T> thenObsDouble(Function<? super T, ObservableDoubleValue> keyExtractor) {
    	return then(compObsDouble(keyExtractor));
    }

    /**
     * Returns a lexicographic-ordering comparator with another comparator. 
     */
    default Comparators<T> thenObsLong(Function<? super T, ObservableLongValue> keyExtractor) {
    	return then(compObsLong(keyExtractor));
    }

    /**
     * Returns a lexicographic-ordering comparator with another comparator. 
     */
    default Comparators<T> then(Comparators<T> other) {
        // Checked here so that a null argument fails when the chain is built, not at the first
        // tie.
        Objects.requireNonNull(other);
        // Comparators has compare as its only abstract method, so this lambda is itself a
        // Comparators and can be chained again.
        return (c1, c2) -> {
            int res = compare(c1, c2);
            // Example for comp(name).thenInt(age): names Ann and Bob give a negative result and
            // age is never read. Two entries named Ann give 0, so ages 30 and 25 decide and the
            // result is positive.
            return (res != 0) ? res : other.compare(c1, c2);
        };
    }
}
