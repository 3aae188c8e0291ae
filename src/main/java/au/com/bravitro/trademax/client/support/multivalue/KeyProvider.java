package au.com.bravitro.trademax.client.support.multivalue;

/**
 * The key that tells whether two items are the same choice.
 */
public interface KeyProvider<T> {

    Object getKey(T value);
}
