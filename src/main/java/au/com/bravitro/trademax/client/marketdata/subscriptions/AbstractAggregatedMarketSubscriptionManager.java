/*
 * Publishes one combined value per instrument key by subscribing to per-market sub-keys on another
 * SubscriptionManager. An AU key fans out to two sub-keys, ASX and CXA; any other market maps to a
 * single sub-key on itself. Each sub-result is stored by market, and once every requested market
 * has reported, the subclass's buildResult merges them and the inherited subscribed call publishes
 * the merge. Unsubscribing releases every handle held for the key and then reports the key
 * unsubscribed.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerImpl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An AbstractAggregatedMarketSubscriptionManager handles "AU" subscriptions by combining them
 * @param <T>
 */
public abstract class AbstractAggregatedMarketSubscriptionManager<T extends Disposable> extends
        SubscriptionManagerImpl<InstrumentCode, T> {

    /**
     * Handles of the sub-subscriptions per requested key, kept so doUnsubscribeAsync can release
     * them all: two for an AU key, one otherwise.
     */
    private final Multimap<InstrumentCode, SubscriptionHandle> handles = ArrayListMultimap.create();

    public AbstractAggregatedMarketSubscriptionManager(
            DelayedUnsubscribeManager delayedUnsubscribeManager) {
        super(delayedUnsubscribeManager);
    }

    /**
     * The manager that receives the per-market sub-keys; each subclass supplies it.
     */
    protected abstract SubscriptionManager<InstrumentCode, T> getSubscriptionManager();

    @Override
    public void doSubscribeAsync(final InstrumentCode key) {
        // Keyed by market, so a repeated report from one market overwrites its entry instead of
        // raising the count; a concurrent map so the sub-subscriber callbacks can write to it
        // without extra locking.
        final ConcurrentHashMap<ExchangeMarket, T> results = new ConcurrentHashMap<>();
        final List<ExchangeMarket> requestedExchangeMarkets = new ArrayList<>(2);

        if (key.getExchangeMarket() == ExchangeMarket.AU) {
            requestedExchangeMarkets.add(ExchangeMarket.ASX);
            requestedExchangeMarkets.add(ExchangeMarket.CXA);
        } else {
            requestedExchangeMarkets.add(key.getExchangeMarket());
        }

        for (final ExchangeMarket requestedExchangeMarket : requestedExchangeMarkets) {
            // Only the market changes: an AU key for an instrument and currency yields ASX and CXA
            // keys with that same instrument and currency.
            final InstrumentCode subKey = new InstrumentCode(key.getInstrumentId(),
                    requestedExchangeMarket, key.getCurrencyCode());

            handles.put(key, getSubscriptionManager().subscribe(subKey,
                    new Subscriber<InstrumentCode, T>() {

                        @Override
                        public void subscribed(InstrumentCode k,
                                T tData) {
                            results.put(requestedExchangeMarket, tData);

                            // Publishes only once there is one entry per requested market, e.g.
                            // after both ASX and CXA report for an AU key. If a sub-subscriber is
                            // called again later, the size is still full, so the result is rebuilt
                            // and published again.
                            if (results.size() == requestedExchangeMarkets.size()) {
                                buildAndNotify(key, results);
                            }
                        }

                    }));
        }
    }

    private void buildAndNotify(final InstrumentCode key,
            final ConcurrentHashMap<ExchangeMarket, T> results) {
        subscribed(key, buildResult(key, results));
    }

    /**
     * Merges the per-market values into one T for the requested key; the map has one entry per
     * requested market, so for a non-AU key it holds a single entry.
     */
    protected abstract T buildResult(InstrumentCode key,
            Map<ExchangeMarket, T> results);

    @Override
    public void doUnsubscribeAsync(InstrumentCode key) {
        // Guava's get returns a live view, so clearing it also empties the key's entry in the
        // multimap; a key with no handles gives an empty view and only unsubscribed is called.
        final Collection<SubscriptionHandle> subscriptionHandles = handles.get(key);
        for (final SubscriptionHandle subscriptionHandle : subscriptionHandles) {
            subscriptionHandle.unsubscribe();
        }
        subscriptionHandles.clear();
        // Reported straight after the handles are released; no reply from the underlying manager
        // is awaited here.
        unsubscribed(key);
    }

}
