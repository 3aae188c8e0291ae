/*
 * Static factories for the list, map and set that callers use in place of FXCollections.
 */
package au.com.bravitro.trademax.client.support.listener;

import java.util.HashSet;

import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

/**
 * Creates the observable collections of the market data, whose listeners are held weakly.
 */
public final class WeakFXCollections {

    private WeakFXCollections() {
    }

    /**
     * Returns the concrete type so that callers can reach addStrongListener.
     */
    public static <E> ObservableListWeakWrapper<E> observableArrayList() {
        return new ObservableListWeakWrapper<>();
    }

    public static <K, V> ObservableMapWeakWrapper<K, V> observableHashMap() {
        return new ObservableMapWeakWrapper<>();
    }

    /**
     * The set is a plain FX observable set over a new hash set, so it holds its listeners as they
     * were added.
     */
    public static <E> ObservableSet<E> observableHashSet() {
        return FXCollections.observableSet(new HashSet<>());
    }
}
