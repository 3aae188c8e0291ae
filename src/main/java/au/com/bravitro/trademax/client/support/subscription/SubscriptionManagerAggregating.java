package au.com.bravitro.trademax.client.support.subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import au.com.bravitro.trademax.client.support.Disposable;

import com.google.common.base.Function;

/**
 * A subscription made of the subscriptions of several child managers, each registered under a
 * {@link Child}: subscribing to a key subscribes to every child (with the key mapped for it), and
 * once all children have data, {@link #buildResult} combines it; later child data rebuilds it.
 */
public abstract class SubscriptionManagerAggregating<K, T extends Disposable> extends SubscriptionManagerImpl<K, T> {

    /**
     * Names one child subscription.
     */
    public interface Child {
    }

    private final Map<Child, ChildManager<?>> children = new LinkedHashMap<>();
    private final Map<K, List<SubscriptionHandle>> handles = new HashMap<>();

    private final class ChildManager<C> {
        final SubscriptionManager<C, ? extends Disposable> manager;
        final Function<K, C> keyMapping;

        ChildManager(SubscriptionManager<C, ? extends Disposable> manager, Function<K, C> keyMapping) {
            this.manager = manager;
            this.keyMapping = keyMapping;
        }

        SubscriptionHandle subscribe(K key, Subscriber<C, Disposable> subscriber) {
            @SuppressWarnings("unchecked")
            SubscriptionManager<C, Disposable> typed = (SubscriptionManager<C, Disposable>) manager;
            return typed.subscribe(keyMapping.apply(key), subscriber);
        }
    }

    protected SubscriptionManagerAggregating(DelayedUnsubscribeManager delayedUnsubscribeManager) {
        super(delayedUnsubscribeManager);
    }

    /** A child subscribed with the same key. */
    protected void registerSubscriptionManager(Child child, SubscriptionManager<K, ? extends Disposable> manager) {
        children.put(child, new ChildManager<>(manager, key -> key));
    }

    /** A child subscribed with the key that the mapping gives. */
    protected <C> void registerSubscriptionManager(Child child, SubscriptionManager<C, ? extends Disposable> manager, Function<K, C> keyMapping) {
        children.put(child, new ChildManager<>(manager, keyMapping));
    }

    public abstract T buildResult(Map<Child, Disposable> results);

    @Override
    protected void doSubscribeAsync(final K key) {
        final Map<Child, Disposable> results = new HashMap<>();
        final List<SubscriptionHandle> keyHandles = new ArrayList<>();
        handles.put(key, keyHandles);
        for (Map.Entry<Child, ChildManager<?>> child : children.entrySet()) {
            keyHandles.add(subscribeChild(key, child.getKey(), child.getValue(), results));
        }
    }

    private <C> SubscriptionHandle subscribeChild(final K key, final Child child, ChildManager<C> manager, final Map<Child, Disposable> results) {
        return manager.subscribe(key, (childKey, data) -> {
            results.put(child, data);
            if (results.size() == children.size()) {
                subscribed(key, buildResult(new HashMap<>(results)));
            }
        });
    }

    @Override
    protected void doUnsubscribeAsync(K key) {
        List<SubscriptionHandle> keyHandles = handles.remove(key);
        if (keyHandles != null) {
            for (SubscriptionHandle handle : keyHandles) {
                handle.unsubscribe();
            }
        }
        unsubscribed(key);
    }
}
