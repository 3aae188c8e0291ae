/*
 * Mirrors the server's international indices into a cache of MSInternationalIndex objects keyed by
 * instrument id and notifies subscribers about them. Data enters on two paths:
 * MS_INTERNATIONAL_INDICES_UPDATE pushes, handled by the listener registered in the constructor,
 * and the reply to the subscribe request that subscribe sends for a newly registered subscriber.
 * Both paths look up the id first and create an object only when none is cached, so each id maps
 * to one object that is updated in place from then on.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.marketdata.data.MSInternationalIndex;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.mdp.protocol.MDPMSInternationalIndex;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class MSInternationalIndicesSubscriptionManager {
	private final ClientSession clientSession;

	private final Map<String, MSInternationalIndex> internationalIndices = new ConcurrentHashMap<String, MSInternationalIndex>();

	/**
	 * Insertion-ordered, so new-index notifications reach subscribers in the order they
	 * registered; membership, by equals, decides whether subscribe and unsubscribe send a request.
	 */
	private final Set<Subscriber<String, MSInternationalIndex>> subscribers = Collections.synchronizedSet(new LinkedHashSet<Subscriber<String, MSInternationalIndex>>());

	@Inject
	public MSInternationalIndicesSubscriptionManager(final ClientSession clientSession) {
		this.clientSession = clientSession;

		clientSession.subscribe(TCMessage.MessageType.MS_INTERNATIONAL_INDICES_UPDATE, new MessageHandler() {
			@Override
			public void onMessage(final TCMessage message) {
				for (MDPMSInternationalIndex mdpmsInternationalIndex : message.getMsInternationalIndexUpdate().getInternationalIndicesList()) {
					MSInternationalIndex internationalIndex = internationalIndices.get(mdpmsInternationalIndex.getInstrumentId());
					// Only a new id fans out to all subscribers; refreshing an existing index
					// calls no subscriber, so subscribers see changes by reading the shared
					// object.
					if (internationalIndex == null) {
						internationalIndex = new MSInternationalIndex(mdpmsInternationalIndex.getInstrumentId());
						internationalIndex.updateFromPush(mdpmsInternationalIndex);
						internationalIndices.put(mdpmsInternationalIndex.getInstrumentId(), internationalIndex);
						for (final Subscriber<String, MSInternationalIndex> subscriber : subscribers) {
							subscriber.subscribed(mdpmsInternationalIndex.getInstrumentId(), internationalIndex);
						}
					}
					else {
						internationalIndex.updateFromPush(mdpmsInternationalIndex);
					}
				}
			}
		});
	}

	public void subscribe(final Subscriber<String, MSInternationalIndex> subscriber) {
		if (!subscribers.contains(subscriber)) {
			// send the Subscribe request
			TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.MS_INTERNATIONAL_INDICES_SUBSCRIBE_REQUEST);
			clientSession.sendRequest(request.build(), new RequestResponseHandler() {
				@Override
				public void handleResponse(final TCMessage message) {
					for (MDPMSInternationalIndex mdpmsInternationalIndex : message.getMsInternationalIndexSubscribeResponse().getInternationalIndicesList()) {
						MSInternationalIndex internationalIndex = internationalIndices.get(mdpmsInternationalIndex.getInstrumentId());
						// Unlike the push path, the reply always reaches the requesting
						// subscriber, whether or not the index was already cached, and reaches no
						// other subscriber.
						if (internationalIndex == null) {
							internationalIndex = new MSInternationalIndex(mdpmsInternationalIndex.getInstrumentId());
							internationalIndices.put(mdpmsInternationalIndex.getInstrumentId(), internationalIndex);
						}
						internationalIndex.updateFromPush(mdpmsInternationalIndex);
						subscriber.subscribed(mdpmsInternationalIndex.getInstrumentId(), internationalIndex);
					}
				}
			});
			// Registration follows the send; the reply handler uses the captured subscriber, so it
			// is notified whether or not this line has run.
			subscribers.add(subscriber);
		}

		// notify the subscriber about any international indices we already have
		for (Map.Entry<String, MSInternationalIndex> internationalIndexEntry : internationalIndices.entrySet()) {
			// ConcurrentHashMap iteration is weakly consistent, so an index added by a concurrent
			// push during this loop may or may not be included.
			subscriber.subscribed(internationalIndexEntry.getKey(), internationalIndexEntry.getValue());
		}

	}

	public void unsubscribe(final Subscriber<String, MSInternationalIndex> subscriber) {
		if (!subscribers.contains(subscriber)) {
			return;
		}
		// send the message
		TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.MS_INTERNATIONAL_INDICES_UNSUBSCRIBE_REQUEST);

		clientSession.sendRequest(request.build(), new RequestResponseHandler() {
			@Override
			public void handleResponse(final TCMessage message) {

			}
		});

		subscribers.remove(subscriber);

	}
}
