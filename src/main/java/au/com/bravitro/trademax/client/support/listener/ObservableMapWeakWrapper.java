/*
 * An observable hash map whose listeners do not keep their owners alive. It works like the list
 * wrapper: each listener is wrapped in a weak FX listener, the wrapper is kept under the original
 * in a weak-keyed map, and removal looks the wrapper up there. Every Map method is passed to an
 * inner FX hash map, which fires the events. addStrongListener adds a listener that the map keeps
 * alive.
 */
package au.com.bravitro.trademax.client.support.listener;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.collections.WeakMapChangeListener;

/**
 * An observable hash map that holds its listeners weakly, so that a listener does not keep its
 * owner alive; {@link #addStrongListener} holds one strongly.
 */
public class ObservableMapWeakWrapper<K, V> implements ObservableMap<K, V> {

    private final ObservableMap<K, V> map = FXCollections.observableHashMap();
    /**
     * Weak keys let an entry disappear once its listener is collected. The wrapper values refer to
     * their listeners only weakly.
     */
    private final Map<Object, Object> weakListeners = new WeakHashMap<>();

    /**
     * The cast to the exact key and value types is unchecked but erased at run time. Once the
     * caller drops the listener, the weak wrapper stops passing events on.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void addListener(MapChangeListener<? super K, ? super V> listener) {
        WeakMapChangeListener<K, V> weakListener = new WeakMapChangeListener<>((MapChangeListener<K, V>) listener);
        weakListeners.put(listener, weakListener);
        map.addListener(weakListener);
    }

    /**
     * If no wrapper was recorded, the listener is removed as given, which covers listeners added
     * with addStrongListener.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void removeListener(MapChangeListener<? super K, ? super V> listener) {
        Object weakListener = weakListeners.remove(listener);
        map.removeListener(weakListener != null ? (MapChangeListener<? super K, ? super V>) weakListener : listener);
    }

    @Override
    public void addListener(InvalidationListener listener) {
        WeakInvalidationListener weakListener = new WeakInvalidationListener(listener);
        weakListeners.put(listener, weakListener);
        map.addListener(weakListener);
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        Object weakListener = weakListeners.remove(listener);
        map.removeListener(weakListener != null ? (InvalidationListener) weakListener : listener);
    }

    /** Adds a listener that this map keeps alive. */
    public void addStrongListener(MapChangeListener<? super K, ? super V> listener) {
        // Nothing goes in the weak map here, so the inner map's strong reference keeps this
        // listener alive.
        map.addListener(listener);
    }

    public void removeStrongListener(MapChangeListener<? super K, ? super V> listener) {
        map.removeListener(listener);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> entries) {
        map.putAll(entries);
    }

    @Override
    public void clear() {
        map.clear();
    }

    /**
     * The key set, values and entry set are the inner map's own views, so writes through them
     * reach the map that fires the events.
     */
    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    /**
     * equals, hashCode and toString use the inner map, so this wrapper compares equal to any map
     * holding the same entries.
     */
    @Override
    public boolean equals(Object other) {
        return map.equals(other);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
