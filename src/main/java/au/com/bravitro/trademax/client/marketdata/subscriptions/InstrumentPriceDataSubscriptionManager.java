/*
 * Combines per-exchange-market instrument price data into one InstrumentPriceData per
 * InstrumentCode, on top of the aggregated market subscription base class. It takes its per-market
 * data from the injected SimpleInstrumentPriceDataSubscriptionManager. It asks for no unsubscribe
 * delay, and it disposes only the combined wrappers it builds itself.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.MultiExchangeMarketInstrumentPriceData;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManager;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

import org.softee.management.annotation.MBean;

@Singleton
@MBean
public class InstrumentPriceDataSubscriptionManager
        extends AbstractAggregatedMarketSubscriptionManager<InstrumentPriceData> {

    private final SimpleInstrumentPriceDataSubscriptionManager priceDataSubscriptionManager;
    private final AppContext appContext;

    @Inject
    public InstrumentPriceDataSubscriptionManager(
            SimpleInstrumentPriceDataSubscriptionManager priceDataSubscriptionManager, AppContext appContext,
            DelayedUnsubscribeManager delayedUnsubscribeManager
    ) {
        super(delayedUnsubscribeManager);
        this.priceDataSubscriptionManager = priceDataSubscriptionManager;
        this.appContext = appContext;
    }

    @Override
    protected SubscriptionManager<InstrumentCode, InstrumentPriceData> getSubscriptionManager() {
        return priceDataSubscriptionManager;
    }

    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(InstrumentCode key) {
        return UnsubscribeDelay.NO_DELAY;
    }

    @Override
    protected InstrumentPriceData buildResult(InstrumentCode instrumentCode, Map<ExchangeMarket, InstrumentPriceData> results) {
        // With exactly one market, the result is that market's own object, returned unwrapped. Any
        // other size, including an empty map, gets a new MultiExchangeMarketInstrumentPriceData
        // over the map's values.
        if (results.size() == 1) {
            return results.values().iterator().next();
        }
        return new MultiExchangeMarketInstrumentPriceData(instrumentCode, results.values());
    }

    @Override
    protected void disposeData(InstrumentPriceData data) {
        // Only wrappers built by buildResult are disposed. A single-market result is the object
        // that came in through the map, so disposing it here would dispose data this class did not
        // create.
        if (data instanceof MultiExchangeMarketInstrumentPriceData) {
            data.dispose();
        }
    }
}
