/*
 * Caches MSSummaryItem objects by instrument id and delivers them to subscribers. Items come from
 * MS_SUMMARY_ITEMS_UPDATE pushes, handled by the listener set up in the constructor, and from the
 * reply to each new subscriber's subscribe request. An item is created once per id and then
 * updated in place, so subscribers holding it see later changes without another call. unsubscribe
 * sends an unsubscribe request and forgets the subscriber while keeping the cached items.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.marketdata.data.MSSummaryItem;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.mdp.protocol.MDPMSSummaryItem;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class MSSummaryItemsSubscriptionManager {

	private final ClientSession clientSession;

	/**
	 * Filled by pushes and subscribe replies; this class never removes an entry, so after an
	 * unsubscribe the items stay cached.
	 */
	private final Map<String, MSSummaryItem> summaryItems = new ConcurrentHashMap<String, MSSummaryItem>();

	private final Set<Subscriber<String, MSSummaryItem>> subscribers = Collections.synchronizedSet(new LinkedHashSet<Subscriber<String, MSSummaryItem>>());

	@Inject
	public MSSummaryItemsSubscriptionManager(final ClientSession clientSession) {
		this.clientSession = clientSession;

		clientSession.subscribe(TCMessage.MessageType.MS_SUMMARY_ITEMS_UPDATE, new MessageHandler() {
			@Override
			public void onMessage(final TCMessage message) {
				for (MDPMSSummaryItem mdpmsSummaryItem : message.getMsSummaryItemUpdate().getSummaryItemsList()) {
					MSSummaryItem summaryItem = summaryItems.get(mdpmsSummaryItem.getInstrumentId());
					// A first-seen id is announced to every registered subscriber; a known id is
					// only refreshed in place, with no notification.
					if (summaryItem == null) {
						summaryItem = new MSSummaryItem(mdpmsSummaryItem.getInstrumentId());
						summaryItem.updateFromPush(mdpmsSummaryItem);
						summaryItems.put(mdpmsSummaryItem.getInstrumentId(), summaryItem);
						for (final Subscriber<String, MSSummaryItem> subscriber : subscribers) {
							subscriber.subscribed(mdpmsSummaryItem.getInstrumentId(), summaryItem);
						}
					}
					else {
						summaryItem.updateFromPush(mdpmsSummaryItem);
					}
				}
			}
		});
	}

	public void subscribe(final Subscriber<String, MSSummaryItem> subscriber) {
		// Only a first-time subscriber causes a subscribe request, and gets its items from the
		// reply. Repeat calls receive every cached item from the loop below.
		if (!subscribers.contains(subscriber)) {
			// send the Subscribe request
			TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.MS_SUMMARY_ITEMS_SUBSCRIBE_REQUEST);
			clientSession.sendRequest(request.build(), new RequestResponseHandler() {
				@Override
				public void handleResponse(final TCMessage message) {
					for (MDPMSSummaryItem mdpmsSummaryItem : message.getMsSummaryItemSubscribeResponse().getSummaryItemsList()) {
						MSSummaryItem summaryItem = summaryItems.get(mdpmsSummaryItem.getInstrumentId());
						// The reply notifies only the requesting subscriber, for every item in it,
						// new or already cached.
						if (summaryItem == null) {
							summaryItem = new MSSummaryItem(mdpmsSummaryItem.getInstrumentId());
							summaryItems.put(mdpmsSummaryItem.getInstrumentId(), summaryItem);
						}
						summaryItem.updateFromPush(mdpmsSummaryItem);
						subscriber.subscribed(mdpmsSummaryItem.getInstrumentId(), summaryItem);
					}
				}
			});
			// Added after the request is sent; the reply handler holds its own reference to the
			// subscriber, so its notifications do not depend on this line.
			subscribers.add(subscriber);
		} else {
			// notify the subscriber about any summary items we already have
			for (Map.Entry<String, MSSummaryItem> summaryItemEntry : summaryItems.entrySet()) {
				subscriber.subscribed(summaryItemEntry.getKey(), summaryItemEntry.getValue());
			}
		}

	}

	public void unsubscribe(final Subscriber<String, MSSummaryItem> subscriber) {
		// An unknown subscriber is a no-op, so calling unsubscribe twice sends one request.
		if (!subscribers.contains(subscriber)) {
			return;
		}
		// send the message
		TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.MS_SUMMARY_ITEMS_UNSUBSCRIBE_REQUEST);

		clientSession.sendRequest(request.build(), new RequestResponseHandler() {
			@Override
			public void handleResponse(final TCMessage message) {

			}
		});

		// Removal does not wait for the reply, which is ignored; every unsubscribe of a registered
		// subscriber sends a request even if others remain.
		subscribers.remove(subscriber);

	}
}
