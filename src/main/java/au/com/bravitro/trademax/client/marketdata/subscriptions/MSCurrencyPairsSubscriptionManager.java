/*
 * Keeps one cached MSCurrencyPair per instrument id and hands these objects to registered
 * subscribers. The constructor attaches a push handler to the session that creates or refreshes
 * cache entries as update messages arrive. subscribe sends a subscribe request for each newly
 * registered subscriber, fills the cache from the reply and replays the cache to the caller;
 * unsubscribe sends an unsubscribe request and drops the subscriber. Because the same object is
 * reused for an id, later pushes change objects that subscribers already hold.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.marketdata.data.MSCurrencyPair;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.mdp.protocol.MDPMSCurrencyPair;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class MSCurrencyPairsSubscriptionManager {

	private final ClientSession clientSession;

	/**
	 * Written by both the push handler and subscribe responses; nothing in this class removes an
	 * entry, so the cache outlives every unsubscribe.
	 */
	private final Map<String, MSCurrencyPair> currencyPairs = new ConcurrentHashMap<String, MSCurrencyPair>();

	private final Set<Subscriber<String, MSCurrencyPair>> subscribers = Collections.synchronizedSet(new LinkedHashSet<Subscriber<String, MSCurrencyPair>>());

	@Inject
	public MSCurrencyPairsSubscriptionManager(final ClientSession clientSession) {
		this.clientSession = clientSession;

		clientSession.subscribe(TCMessage.MessageType.MS_CURRENCY_PAIRS_UPDATE, new MessageHandler() {
			@Override
			public void onMessage(final TCMessage message) {
				for (MDPMSCurrencyPair mdpmsCurrencyPair : message.getMsCurrencyPairUpdate().getCurrencyPairsList()) {
					// A pair seen for the first time goes to every registered subscriber; a known
					// pair is only updated in place, and no subscriber is called for it.
					MSCurrencyPair currencyPair = currencyPairs.get(mdpmsCurrencyPair.getInstrumentId());
					if (currencyPair == null) {
						currencyPair = new MSCurrencyPair(mdpmsCurrencyPair.getInstrumentId());
						currencyPair.updateFromPush(mdpmsCurrencyPair);
						currencyPairs.put(mdpmsCurrencyPair.getInstrumentId(), currencyPair);
						for (final Subscriber<String, MSCurrencyPair> subscriber : subscribers) {
							subscriber.subscribed(mdpmsCurrencyPair.getInstrumentId(), currencyPair);
						}
					} else {
						currencyPair.updateFromPush(mdpmsCurrencyPair);
					}
				}
			}
		});
	}

	public void subscribe(final Subscriber<String, MSCurrencyPair> subscriber) {
		// Each subscriber not yet registered causes its own subscribe request, even when others
		// already are.
		if (!subscribers.contains(subscriber)) {
			// send the Subscribe request
			TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.MS_CURRENCY_PAIRS_SUBSCRIBE_REQUEST);
			clientSession.sendRequest(request.build(), new RequestResponseHandler() {
				@Override
				public void handleResponse(final TCMessage message) {
					for (MDPMSCurrencyPair mdpmsCurrencyPair : message.getMsCurrencyPairSubscribeResponse().getCurrencyPairsList()) {
						MSCurrencyPair currencyPair = currencyPairs.get(mdpmsCurrencyPair.getInstrumentId());
						if (currencyPair == null) {
							currencyPair = new MSCurrencyPair(mdpmsCurrencyPair.getInstrumentId());
							currencyPairs.put(mdpmsCurrencyPair.getInstrumentId(), currencyPair);
						}
						currencyPair.updateFromPush(mdpmsCurrencyPair);
						subscriber.subscribed(mdpmsCurrencyPair.getInstrumentId(), currencyPair);
					}
				}
			});
			subscribers.add(subscriber);
		}

		// notify the subscriber about any currency pairs we already have
		for (Map.Entry<String, MSCurrencyPair> currencyPairEntry : currencyPairs.entrySet()) {
			// This also runs for a first-time subscriber, so a pair already cached can reach it
			// twice: here and again from the subscribe response.
			subscriber.subscribed(currencyPairEntry.getKey(), currencyPairEntry.getValue());
		}

	}

	public void unsubscribe(final Subscriber<String, MSCurrencyPair> subscriber) {
		if (!subscribers.contains(subscriber)) {
			return;
		}
		// send the message
		TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.MS_CURRENCY_PAIRS_UNSUBSCRIBE_REQUEST);

		clientSession.sendRequest(request.build(), new RequestResponseHandler() {
			@Override
			public void handleResponse(final TCMessage message) {

			}
		});

		// The reply is ignored; the subscriber is dropped without waiting for it.
		subscribers.remove(subscriber);

	}
}
