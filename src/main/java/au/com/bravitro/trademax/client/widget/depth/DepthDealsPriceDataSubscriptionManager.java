/*
 * A Guice singleton, exposed as an MBean, that combines four child subscriptions per instrument
 * code into one DepthDealsPriceData. The constructor registers a child manager under each enum
 * key. The base class supplies the children's results, keyed by those same constants, to
 * buildResult, which casts each one and packs them into the bundle. Unsubscribing happens without
 * delay for every key.
 */
package au.com.bravitro.trademax.client.widget.depth;

import au.com.bravitro.trademax.client.marketdata.Deals;
import au.com.bravitro.trademax.client.marketdata.DealsSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.DepthData;
import au.com.bravitro.trademax.client.marketdata.DepthSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerAggregating;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

import org.softee.management.annotation.MBean;

/**
 * Singleton that will manage individual subscriptions.
 */
@Singleton
@MBean
public class DepthDealsPriceDataSubscriptionManager extends SubscriptionManagerAggregating<InstrumentCode, DepthDealsPriceData> {

    /**
     * Each constant is a key in the child results map; one constant per feed lets the same manager
     * fill two separate slots.
     */
    private enum ChildSubscriber implements Child {
        INSTRUMENT_PRICE_DATA,
        INSTRUMENT_PRICE_DATA_ASX,
        DEPTH_DATA,
        DEALS_DATA
    }

    @Inject
    public DepthDealsPriceDataSubscriptionManager( final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager, // Need it twice
                                                   final DepthSubscriptionManager depthSubscriptionManager,
                                                   final DealsSubscriptionManager dealsSubscriptionManager,
                                                   final DelayedUnsubscribeManager delayedUnsubscribeManager) {
        super(delayedUnsubscribeManager);
        registerSubscriptionManager(ChildSubscriber.INSTRUMENT_PRICE_DATA, instrumentPriceDataSubscriptionManager);
        // The same price manager is registered under a second key, so it has its own entry in the
        // results map.
        registerSubscriptionManager(ChildSubscriber.INSTRUMENT_PRICE_DATA_ASX, instrumentPriceDataSubscriptionManager);
        registerSubscriptionManager(ChildSubscriber.DEPTH_DATA, depthSubscriptionManager);
        registerSubscriptionManager(ChildSubscriber.DEALS_DATA, dealsSubscriptionManager);
    }

    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(final InstrumentCode key) {
        // Returns NO_DELAY whatever the key, so unsubscribing is not postponed.
        return UnsubscribeDelay.NO_DELAY;
    }

    @Override
    public DepthDealsPriceData buildResult(final Map<Child, Disposable> results) {
        // Each cast relies on the manager registered under that key yielding that type; a mismatch
        // throws ClassCastException.
        final InstrumentPriceData priceData = (InstrumentPriceData) results.get(ChildSubscriber.INSTRUMENT_PRICE_DATA);
        final InstrumentPriceData priceDataASX = (InstrumentPriceData) results.get(ChildSubscriber.INSTRUMENT_PRICE_DATA_ASX);
        final DepthData depthData = (DepthData) results.get(ChildSubscriber.DEPTH_DATA);
        final Deals deals = (Deals) results.get(ChildSubscriber.DEALS_DATA);
        return new DepthDealsPriceData(priceData, priceDataASX, depthData, deals);
    }
    
}
