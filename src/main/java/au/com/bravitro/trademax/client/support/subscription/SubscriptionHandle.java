package au.com.bravitro.trademax.client.support.subscription;

/**
 * Ends one subscription.
 */
public interface SubscriptionHandle {
    void unsubscribe();
}
