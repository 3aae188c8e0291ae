/*
 * Turns per-instrument subscribe and unsubscribe calls from its base subscription manager into
 * batched price requests to the server, and keeps the resulting PriceData objects current.
 * doSubscribeAsync and doUnsubscribeAsync only queue a code and schedule a runner through
 * RunLater. The runner drains its queue into one request, and the response handler hands each
 * result to the base class through subscribed or unsubscribed. PRICE_SUBSCRIPTION_UPDATE pushes
 * are applied in place to PriceData the base class already holds. Prices are reset on request, for
 * one market or all, or when the CXA market reports a disconnect through the event bus.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.events.ExchangeMarketConnectionChangedEvent;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.PriceData;
import au.com.bravitro.trademax.client.support.RunLater;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerImpl;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCPriceSubscribeRequest;
import com.dionglobal.trademax.client.protocol.TCPriceUnsubscribeRequest;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentCode;
import com.dionglobal.trademax.mdp.protocol.MDPPriceData;
import com.dionglobal.trademax.mdp.protocol.MDPResetVolumesAndPrices;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.softee.management.annotation.MBean;

@Singleton
@MBean
public class PriceDataSubscriptionManager extends SubscriptionManagerImpl<InstrumentCode, PriceData> {

	private final Logger logger = Logger.getLogger(getClass().getName());

	private final ClientSession clientSession;

	/**
	 * Codes queued since the last runner pass; being a HashSet, a code queued twice before a pass
	 * appears in the request once.
	 */
	private final Set<InstrumentCode> batchSubscribe = new HashSet<InstrumentCode>();
	private final Set<InstrumentCode> batchUnsubscribe = new HashSet<InstrumentCode>();

	private Runnable batchSubscribeRunner = new Runnable() {
		@Override
		public void run() {
			// Several queued calls collapse into one run: subscribing A, B and C before the runner
			// executes sends one request with three codes, and any extra scheduled runs find the
			// set empty and send nothing.
			if (batchSubscribe.size() > 0) {
				// do the subscription
				final Set<InstrumentCode> work = new HashSet<InstrumentCode>();
				// Copying then clearing hands this batch to the response handler and leaves the
				// queue free for codes that arrive while the request is outstanding.
				work.addAll(batchSubscribe);
				batchSubscribe.clear();

				TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.PRICE_SUBSCRIBE_REQUEST);
				TCPriceSubscribeRequest.Builder subscribeBuilder = request.getPriceSubscribeRequestBuilder();

				for (InstrumentCode instrumentCode : work) {
					MDPInstrumentCode.Builder builder = subscribeBuilder.addInstrumentCodeBuilder();
					builder.getInstrumentIdBuilder().setId(instrumentCode.getInstrumentId().getId());
					builder.setExchangeMarket(ExchangeMarket.toPush(instrumentCode.getExchangeMarket()));
					builder.setCurrencyCode(instrumentCode.getCurrencyCode());
				}

				// Timed from just before sending until the response handler runs, so the logged
				// duration is the round trip for the whole batch.
				final Stopwatch stopwatch = Stopwatch.createStarted();

				clientSession.sendRequest(request.build(), new RequestResponseHandler() {
					@Override
					public void handleResponse(final TCMessage message) {
						long duration = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
						if (logger.isLoggable(Level.FINE)) {
							logger.info("Subscribe of " + work.size() + " priceDatas took [" + duration + "] ms");
						}
						for (MDPPriceData pushPrice : message.getPriceSubscribeResponse().getPriceDataList()) {
							InstrumentCode instrumentCode = InstrumentCode.fromPush(pushPrice.getInstrumentCode());
							PriceData priceData = new PriceData(instrumentCode, false);
							priceData.updateFromPush(pushPrice);
							//hide the update code in the base manager
							subscribed(instrumentCode, priceData);
							// Removing each answered code leaves in work exactly the codes the
							// server returned nothing for.
							work.remove(instrumentCode);
						}
						// codes left in work got no price data; subscribe them with empty prices
						if (!work.isEmpty()) {
							logger.warning("Did not receive ALL priceData requested:");
							for (InstrumentCode instrumentCode : work) {
								logger.warning("No priceData received for instrumentCode=" + instrumentCode);
								// Example: if A, B and C were requested and only A and C came
								// back, B is still subscribed, with a fresh PriceData carrying no
								// pushed values, and a warning is logged.
								PriceData doaPrice = new PriceData(instrumentCode, false);
								subscribed(instrumentCode, doaPrice);
							}
						}
					}
				});
			}
		}
	};

	private Runnable batchUnsubscribeRunner = new Runnable() {
		@Override
		public void run() {
			if (batchUnsubscribe.size() > 0) {
				// do the unsubscription
				final Set<InstrumentCode> work = new HashSet<InstrumentCode>();
				work.addAll(batchUnsubscribe);
				batchUnsubscribe.clear();

				TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.PRICE_UNSUBSCRIBE_REQUEST);
				TCPriceUnsubscribeRequest.Builder unsubscribeBuilder = request.getPriceUnsubscribeRequestBuilder();

				for (InstrumentCode instrumentCode : work) {
					MDPInstrumentCode.Builder builder = unsubscribeBuilder.addInstrumentCodeBuilder();
					builder.getInstrumentIdBuilder().setId(instrumentCode.getInstrumentId().getId());
					builder.setExchangeMarket(ExchangeMarket.toPush(instrumentCode.getExchangeMarket()));
					builder.setCurrencyCode(instrumentCode.getCurrencyCode());
				}

				clientSession.sendRequest(request.build(), new RequestResponseHandler() {
					@Override
					public void handleResponse(final TCMessage message) {
						// The response content is not read; every code in the batch is passed to
						// unsubscribed once any reply arrives.
						for (InstrumentCode instrumentCode : work) {
							unsubscribed(instrumentCode);
						}
					}
				});
			}
		}
	};

	@Inject
	public PriceDataSubscriptionManager(final ClientSession clientSession, final EventBus eventBus, DelayedUnsubscribeManager unsubscribeManager) {
		super(unsubscribeManager);
		this.clientSession = clientSession;

		// register to receive the update messages
		this.clientSession.subscribe(TCMessage.MessageType.PRICE_SUBSCRIPTION_UPDATE, new MessageHandler() {
			@Override
			public void onMessage(final TCMessage message) {
				List<MDPPriceData> updates = message.getPriceSubscriptionUpdate().getPriceDataList();
				for (MDPPriceData update : updates) {
					updatePriceData(update);
				}
			}
		});
		// register for events
		eventBus.register(this);
	}

	@Override
	protected UnsubscribeDelay getUnsubscribeDelay(InstrumentCode key) {
		// Every code gets the same thirty-second delay, regardless of market or instrument.
		return UnsubscribeDelay.THIRTY_SECONDS;
	}

	private void updatePriceData(final MDPPriceData update) {
		// first get the instrument
		InstrumentCode instrumentCode = InstrumentCode.fromPush(update.getInstrumentCode());
		PriceData data = getData(instrumentCode);
		// When the base class holds no PriceData for the code, the push is logged and dropped
		// rather than creating an entry; in this class only the subscribe response creates
		// entries.
		if (data != null) {
			data.updateFromPush(update);
		} else {
			logger.info(String.format("Instrument Code Null %s", instrumentCode));
		}
	}

	/**
	 * resets any price and volume information associated with PriceData instances.
	 *
	 * @param resetVolumesAndPrices resetVolumesAndPrices with marketcode. Or null if all price data should be reset.
	 */
	public void resetVolumesAndPrices(@Nullable MDPResetVolumesAndPrices resetVolumesAndPrices) {
		final ExchangeMarket exchangeMarketToClear;
		if (resetVolumesAndPrices != null) {
			exchangeMarketToClear = ExchangeMarket.fromPush(resetVolumesAndPrices.getExchangeMarket());
		} else {
			exchangeMarketToClear = null; // All
		}

		for (Map.Entry<InstrumentCode, PriceData> entry : dataIterator()) {
			InstrumentCode instrumentCode = entry.getKey();
			// A null key yields a null market, so such an entry is skipped when one market is
			// being reset but still reset when all are.
			ExchangeMarket exchangeMarket = instrumentCode != null ? instrumentCode.getExchangeMarket() : null;
			if (exchangeMarketToClear != null && exchangeMarket != exchangeMarketToClear) {
				continue;
			}

			entry.getValue().reset();
		}
	}

	@Subscribe
	public void onExchangeMarketDisconnected(final ExchangeMarketConnectionChangedEvent e) {
		// Only a CXA disconnect triggers the reset; a reconnect or another market's event leaves
		// prices untouched.
		if (e.getExchangeMarket() == ExchangeMarket.CXA) {
			if (!e.isConnectionStatus()) { // disconnected
				logger.info("ChiX disconnected - cleaning chix instrument prices");
				for (Map.Entry<InstrumentCode, PriceData> entry : dataIterator()) {
					if (entry.getKey().getExchangeMarket() == ExchangeMarket.CXA) {
						entry.getValue().reset();
					}
				}
			}
		}

	}

	@Override
	public void doSubscribeAsync(final InstrumentCode key) {
		// The key is only queued here; the request that carries it is sent when RunLater executes
		// batchSubscribeRunner.
		batchSubscribe.add(key);
		RunLater.runLater(batchSubscribeRunner);
	}

	@Override
	public void doUnsubscribeAsync(final InstrumentCode key) {
		batchUnsubscribe.add(key);
		RunLater.runLater(batchUnsubscribeRunner);
	}
}
