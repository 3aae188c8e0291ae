/*
 * Builds one Deals view per instrument across exchange markets, and drops subscriptions at once
 * with no unsubscribe delay. Per-market subscriptions are delegated to
 * DealDataSubscriptionManager. A single market's result is returned as it is, and several are
 * wrapped in a MultiExchangeMarketDeals.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.subscriptions.AbstractAggregatedMarketSubscriptionManager;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManager;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Map;

import org.softee.management.annotation.MBean;

@Singleton
@MBean
public class DealsSubscriptionManager extends AbstractAggregatedMarketSubscriptionManager<Deals> {

    private DealDataSubscriptionManager dealDataSubscriptionManager;

    @Inject
    public DealsSubscriptionManager(DealDataSubscriptionManager dealDataSubscriptionManager,
                                    DelayedUnsubscribeManager delayedUnsubscribeManager) {
        super(delayedUnsubscribeManager);
        this.dealDataSubscriptionManager = dealDataSubscriptionManager;
    }

    @Override
    protected SubscriptionManager<InstrumentCode, Deals> getSubscriptionManager() {
        return this.dealDataSubscriptionManager;
    }

    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(InstrumentCode key) {
        return UnsubscribeDelay.NO_DELAY;
    }

    @Override
    protected Deals buildResult(InstrumentCode instrumentCode, Map<ExchangeMarket, Deals> results) {
        // With one market, the per-market Deals is returned directly, not wrapped.
        if(results.size() == 1) {
            return results.values().iterator().next();
        }

        // The double cast through Collection<?> is unchecked and relies on every per-market value
        // being a DealsImpl.
        return new MultiExchangeMarketDeals((Collection<DealsImpl>)(Collection<?>) results.values());
    }

    @Override
    protected void disposeData(Deals data) {
        // Only the MultiExchangeMarketDeals wrapper built in buildResult is disposed here. A
        // per-market Deals returned directly is left alone.
        if(data instanceof MultiExchangeMarketDeals) {
            data.dispose();
        }
    }
}
