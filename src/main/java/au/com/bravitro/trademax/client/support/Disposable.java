package au.com.bravitro.trademax.client.support;

/**
 * Holds listeners or subscriptions that {@link #dispose()} releases.
 */
public interface Disposable {

    void dispose();
}
