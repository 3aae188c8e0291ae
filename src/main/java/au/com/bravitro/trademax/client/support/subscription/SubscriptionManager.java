package au.com.bravitro.trademax.client.support.subscription;

/**
 * Shares the data of a key among its subscribers.
 */
public interface SubscriptionManager<K, T> {
    SubscriptionHandle subscribe(K key, Subscriber<K, T> subscriber);
}
