/*
 * Tracks MSCommodity objects by instrument id string and passes them to registered subscribers,
 * without the generic subscription base classes used by the other managers. Commodities live in
 * one shared cache that both the subscribe response and MS_COMMODITIES_UPDATE pushes fill. A push
 * notifies subscribers only when it introduces an id not yet cached, since known commodities are
 * updated on the same object. Each new subscriber triggers its own server subscribe request, and
 * each removal of a known subscriber sends an unsubscribe request.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.marketdata.data.MSCommodity;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.mdp.protocol.MDPMSCommodity;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class MSCommoditiesSubscriptionManager {

    private final ClientSession clientSession;
    /**
     * Cache shared by all subscribers and keyed by instrument id. Entries are never removed,
     * including on unsubscribe.
     */
    private final Map<String, MSCommodity> commodities = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered and synchronized. A subscriber counts as registered from the moment
     * subscribe sends its request.
     */
    private final Set<Subscriber<String, MSCommodity>> subscribers = Collections.synchronizedSet(new LinkedHashSet<Subscriber<String, MSCommodity>>());

    @Inject
    public MSCommoditiesSubscriptionManager(ClientSession clientSession) {
        this.clientSession = clientSession;
        this.clientSession.subscribe(TCMessage.MessageType.MS_COMMODITIES_UPDATE, new MessageHandler() {
            @Override
            public void onMessage(TCMessage message) {
                for (MDPMSCommodity mdpmsCommodity : message.getMsCommodityUpdate().getCommoditiesList()) {
                    MSCommodity commodity = commodities.get(mdpmsCommodity.getInstrumentId());
                    if(commodity == null) {
                        // create new
                        commodity = new MSCommodity(mdpmsCommodity.getInstrumentId());
                        commodity.updateFromPush(mdpmsCommodity);
                        commodities.put(mdpmsCommodity.getInstrumentId(), commodity);
                        // notify
                        for (Subscriber<String, MSCommodity> subscriber : subscribers) {
                            subscriber.subscribed(mdpmsCommodity.getInstrumentId(), commodity);
                        }
                    } else {
                        // update
                        commodity.updateFromPush(mdpmsCommodity);
                        // since we use the same object reference do not need to notify at this point
                    }
                }
            }
        });
    }

    public void subscribe(final Subscriber<String, MSCommodity> subscriber) {
        // An already registered subscriber sends no new request and only gets the replay of cached
        // commodities below.
        if (!subscribers.contains(subscriber)) {
            TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.MS_COMMODITIES_SUBSCRIBE_REQUEST);
            clientSession.sendRequest(request.build(), new RequestResponseHandler() {
                @Override
                public void handleResponse(TCMessage message) {
                    for (MDPMSCommodity mdpmsCommodity : message.getMsCommoditySubscribeResponse().getCommoditiesList()) {
                        MSCommodity commodity = commodities.get(mdpmsCommodity.getInstrumentId());
                        if (commodity == null) {
                            commodity = new MSCommodity(mdpmsCommodity.getInstrumentId());
                            commodities.put(mdpmsCommodity.getInstrumentId(), commodity);
                        }
                        // Existing entries are refreshed from the response too, and only this
                        // subscriber is notified of each returned commodity.
                        commodity.updateFromPush(mdpmsCommodity);
                        // notify
                        subscriber.subscribed(mdpmsCommodity.getInstrumentId(), commodity);
                    }
                }
            });
            // Registered right after the request is sent, without waiting for the response, so a
            // push that introduces a new commodity before the response also notifies it.
            subscribers.add(subscriber);
        }
        // notify the subscriber anyway about previously subscribed commodities
        for (Map.Entry<String, MSCommodity> commodityEntry : commodities.entrySet()) {
            subscriber.subscribed(commodityEntry.getKey(), commodityEntry.getValue());
        }
    }

    public void unsubscribe(Subscriber<String, MSCommodity> subscriber) {
        // Unknown subscribers are ignored, and the response to the unsubscribe request is not
        // read.
        if (subscribers.contains(subscriber)) {
            TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.MS_COMMODITIES_UNSUBSCRIBE_REQUEST);
            clientSession.sendRequest(request.build(), new RequestResponseHandler() {
                @Override
                public void handleResponse(TCMessage message) {
                    // the response is ignored
                }
            });
            subscribers.remove(subscriber);
        }
    }
}
