/*
 * Combines two child subscriptions, price data and instrument data, into one InstrumentPriceData
 * per InstrumentCode. The base aggregating manager subscribes both children for each code and
 * passes their results to buildResult, which wraps them with the market data service. Price data
 * is keyed by the code itself, while instrument data is keyed by the InstrumentId taken from the
 * code. The two refresh methods scan every held result and recompute its announcement status from
 * the market data service.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData2;
import au.com.bravitro.trademax.client.marketdata.data.PriceData;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerAggregating;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.google.common.base.Function;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

import javax.annotation.Nullable;

import org.softee.management.annotation.MBean;

@Singleton
@MBean
public class SimpleInstrumentPriceDataSubscriptionManager extends SubscriptionManagerAggregating<InstrumentCode, InstrumentPriceData> {

    /**
     * Passed into each built result and queried when announcement statuses are refreshed.
     */
    private final MarketData marketData;

    /**
     * Constants that label each child's result in the map given to buildResult.
     */
    private static enum ChildSubscriber implements SubscriptionManagerAggregating.Child {
        PRICE_DATA,
        INSTRUMENT_DATA
    }

    @Inject
    public SimpleInstrumentPriceDataSubscriptionManager(final MarketData marketData,
                                                        final PriceDataSubscriptionManager priceDataSubscriptionManager,
                                                        final InstrumentSubscriptionManager instrumentSubscriptionManager,
                                                        final DelayedUnsubscribeManager delayedUnsubscribeManager) {
        super(delayedUnsubscribeManager);
        this.marketData = marketData;
        // No key function is given, so the price data child is subscribed with the InstrumentCode
        // unchanged.
        registerSubscriptionManager(ChildSubscriber.PRICE_DATA, priceDataSubscriptionManager);
        // The instrument child is keyed by InstrumentId, so codes that share an id share one
        // instrument subscription.
        registerSubscriptionManager(ChildSubscriber.INSTRUMENT_DATA, instrumentSubscriptionManager, new Function<InstrumentCode, InstrumentId>() {
            @Nullable
            @Override
            public InstrumentId apply(InstrumentCode input) {
                return input.getInstrumentId();
            }
        });
    }

    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(final InstrumentCode key) {
        return UnsubscribeDelay.NO_DELAY;
    }


    /**
     * Linear scan over all held results; every entry whose code maps to this id is refreshed, so
     * two codes with the same InstrumentId are both updated.
     */
    public void refreshAnnouncementStatus(final InstrumentId instrumentId) {
        for (Map.Entry<InstrumentCode, InstrumentPriceData> entry : dataIterator()) {
            if (entry.getKey().getInstrumentId().equals(instrumentId)) {
                InstrumentPriceData instrumentPriceData = entry.getValue();
                instrumentPriceData.setAnnouncementStatus(marketData.getAnnouncementStatus(instrumentId, instrumentPriceData.getInstrument().getUnderlyingId()));
            }
        }
    }

    /**
     * Matches on the instrument's underlying id; the argument must be non-null, and instruments
     * with a null underlying id never match.
     */
    public void refreshAnnouncementStatus(final String underlyingId) {
        for (Map.Entry<InstrumentCode, InstrumentPriceData> entry : dataIterator()) {
            if (underlyingId.equals(entry.getValue().getInstrument().getUnderlyingId())) {
                InstrumentPriceData instrumentPriceData = entry.getValue();
                instrumentPriceData.setAnnouncementStatus(marketData.getAnnouncementStatus(instrumentPriceData.getInstrumentId(), instrumentPriceData.getInstrument().getUnderlyingId()));
            }
        }
    }

    @Override
    public InstrumentPriceData buildResult(final Map<Child, Disposable> results) {
        final PriceData priceData = (PriceData) results.get(ChildSubscriber.PRICE_DATA);
        final Instrument instrument = (Instrument) results.get(ChildSubscriber.INSTRUMENT_DATA);
        return new InstrumentPriceData2(instrument, priceData, marketData);
    }

}
