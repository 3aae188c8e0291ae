/*
 * Lets one holder switch a subscription between keys, or stop it, through a single stored handle.
 */
package au.com.bravitro.trademax.client.support.subscription;

/**
 * Holds at most one subscription to a manager: subscribing again ends the one held.
 */
public class SubscriptionWrapper<K, T> {

    private final SubscriptionManager<K, T> subscriptionManager;
    private SubscriptionHandle handle;

    public SubscriptionWrapper(SubscriptionManager<K, T> subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    public void subscribe(K key, Subscriber<K, T> subscriber) {
        unsubscribe();
        handle = subscriptionManager.subscribe(key, subscriber);
    }

    public void unsubscribe() {
        if (handle != null) {
            // The field is cleared before the call, so an unsubscribe that re-enters or throws
            // never ends the same handle twice.
            SubscriptionHandle held = handle;
            handle = null;
            held.unsubscribe();
        }
    }
}
