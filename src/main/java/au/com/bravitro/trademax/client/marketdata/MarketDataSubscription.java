package au.com.bravitro.trademax.client.marketdata;

/**
 * Subscription handle that keeps the data it was made for and leaves ending the subscription to
 * subclasses through unsubscribe.
 */
public abstract class MarketDataSubscription<T> {

    private final T subscribedData;

    /*package*/ MarketDataSubscription(T subscribedData) {
        this.subscribedData = subscribedData;
    }

    public T getSubscribedData() {
        return subscribedData;
    }

    public abstract void unsubscribe();
}
