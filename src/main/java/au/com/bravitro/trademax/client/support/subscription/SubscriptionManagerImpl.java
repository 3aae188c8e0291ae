package au.com.bravitro.trademax.client.support.subscription;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import au.com.bravitro.trademax.client.support.Disposable;

/**
 * Keeps one subscription per key, however many subscribers share it. The first subscriber of a key
 * starts {@link #doSubscribeAsync}; the subclass hands the data to {@link #subscribed} when it
 * arrives, and every subscriber gets it (later subscribers at once). When the last subscriber
 * leaves, {@link #doUnsubscribeAsync} runs after the key's delay, unless a subscriber came back
 * meanwhile; the subclass confirms with {@link #unsubscribed}, which releases the data through
 * {@link #disposeData}.
 */
public abstract class SubscriptionManagerImpl<K, T extends Disposable> implements SubscriptionManager<K, T> {

    private final DelayedUnsubscribeManager delayedUnsubscribeManager;
    private final Map<K, Entry> entries = new LinkedHashMap<>();

    private class Entry {
        final List<Subscriber<K, T>> subscribers = new ArrayList<>();
        T data;
        TimerTask pendingUnsubscribe;
        boolean unsubscribing;
    }

    protected SubscriptionManagerImpl(DelayedUnsubscribeManager delayedUnsubscribeManager) {
        this.delayedUnsubscribeManager = delayedUnsubscribeManager;
    }

    @Override
    public SubscriptionHandle subscribe(final K key, final Subscriber<K, T> subscriber) {
        Entry entry = entries.get(key);
        boolean start = entry == null;
        if (start) {
            entry = new Entry();
            entries.put(key, entry);
        } else if (entry.pendingUnsubscribe != null) {
            entry.pendingUnsubscribe.cancel();
            entry.pendingUnsubscribe = null;
        }
        entry.subscribers.add(subscriber);
        if (start) {
            doSubscribeAsync(key);
        } else if (entry.data != null) {
            subscriber.subscribed(key, entry.data);
        }
        return new SubscriptionHandle() {
            private boolean done;

            @Override
            public void unsubscribe() {
                if (!done) {
                    done = true;
                    release(key, subscriber);
                }
            }
        };
    }

    private void release(final K key, Subscriber<K, T> subscriber) {
        final Entry entry = entries.get(key);
        if (entry == null || !entry.subscribers.remove(subscriber) || !entry.subscribers.isEmpty()) {
            return;
        }
        entry.pendingUnsubscribe = delayedUnsubscribeManager.schedule(() -> {
            entry.pendingUnsubscribe = null;
            if (entries.get(key) == entry && entry.subscribers.isEmpty() && !entry.unsubscribing) {
                entry.unsubscribing = true;
                doUnsubscribeAsync(key);
            }
        }, getUnsubscribeDelay(key));
    }

    /**
     * The data for the key has arrived (or replaced the old): every subscriber is told. Data for a
     * key nobody holds any more is disposed.
     */
    protected void subscribed(K key, T data) {
        Entry entry = entries.get(key);
        if (entry == null) {
            if (data != null) {
                disposeData(data);
            }
            return;
        }
        if (entry.data != null && entry.data != data) {
            disposeData(entry.data);
        }
        entry.data = data;
        for (Subscriber<K, T> subscriber : new ArrayList<>(entry.subscribers)) {
            subscriber.subscribed(key, data);
        }
    }

    /**
     * The key is unsubscribed: its data is disposed. Should subscribers have come back while the
     * unsubscribe was under way, the key is subscribed again for them.
     */
    protected void unsubscribed(K key) {
        Entry entry = entries.remove(key);
        if (entry == null) {
            return;
        }
        if (entry.data != null) {
            disposeData(entry.data);
        }
        if (!entry.subscribers.isEmpty()) {
            Entry renewed = new Entry();
            renewed.subscribers.addAll(entry.subscribers);
            entries.put(key, renewed);
            doSubscribeAsync(key);
        }
    }

    /**
     * Releases data that is no longer handed out; by default it is disposed. A subclass whose data
     * belongs to another manager leaves it to that manager.
     */
    protected void disposeData(T data) {
        data.dispose();
    }

    /** The data of the key, or null while none has arrived. */
    protected T getData(K key) {
        Entry entry = entries.get(key);
        return entry == null ? null : entry.data;
    }

    /** The keys that have data, with their data. */
    protected Iterable<Map.Entry<K, T>> dataIterator() {
        List<Map.Entry<K, T>> withData = new ArrayList<>();
        for (Map.Entry<K, Entry> entry : entries.entrySet()) {
            if (entry.getValue().data != null) {
                withData.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue().data));
            }
        }
        return withData;
    }

    protected abstract UnsubscribeDelay getUnsubscribeDelay(K key);

    protected abstract void doSubscribeAsync(K key);

    protected abstract void doUnsubscribeAsync(K key);
}
