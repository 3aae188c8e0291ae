package au.com.bravitro.trademax.client.support.subscription;

/**
 * Receives the data of a subscribed key, once it is there and again whenever it is replaced.
 */
public interface Subscriber<K, T> {
    void subscribed(K key, T data);
}
