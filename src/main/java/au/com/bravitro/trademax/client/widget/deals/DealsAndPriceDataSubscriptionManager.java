/*
 * Guice singleton that combines price data and deals for one instrument into a single subscription
 * through its aggregating base class. Two child subscription managers are registered under enum
 * keys in the constructor. buildResult pairs their results by those same keys. Every instrument
 * code gets no unsubscribe delay.
 */
package au.com.bravitro.trademax.client.widget.deals;

import au.com.bravitro.trademax.client.marketdata.Deals;
import au.com.bravitro.trademax.client.marketdata.DealsSubscriptionManager;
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

@Singleton
@MBean
public class DealsAndPriceDataSubscriptionManager extends SubscriptionManagerAggregating<InstrumentCode, DealsAndPriceData>
{
	/**
	 * Keys that tie each registered child manager to its entry in the results map passed to
	 * buildResult.
	 */
	private enum ChildSubscriber implements SubscriptionManagerAggregating.Child
	{
		INSTRUMENT_PRICE_DATA, DEALS_DATA
	}
	
	@Inject
	public DealsAndPriceDataSubscriptionManager(final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
	                                            final DealsSubscriptionManager dealsSubscriptionManager,
	                                            DelayedUnsubscribeManager delayedUnsubscribeManager)
	{
		super(delayedUnsubscribeManager);
		registerSubscriptionManager(ChildSubscriber.INSTRUMENT_PRICE_DATA, instrumentPriceDataSubscriptionManager);
		registerSubscriptionManager(ChildSubscriber.DEALS_DATA, dealsSubscriptionManager);
	}

	@Override
	protected UnsubscribeDelay getUnsubscribeDelay(InstrumentCode key)
	{
		// The same delay is returned for every instrument code.
		return UnsubscribeDelay.NO_DELAY;
	}

	@Override
	public DealsAndPriceData buildResult(final Map<Child, Disposable> results)
	{
		// The casts rely on each key mapping to the result of the manager registered under it in
		// the constructor; a missing entry yields null in the pair.
		final InstrumentPriceData priceData = (InstrumentPriceData) results.get(ChildSubscriber.INSTRUMENT_PRICE_DATA);
		final Deals deals = (Deals) results.get(ChildSubscriber.DEALS_DATA);
		return new DealsAndPriceData(priceData, deals);
	}
}
