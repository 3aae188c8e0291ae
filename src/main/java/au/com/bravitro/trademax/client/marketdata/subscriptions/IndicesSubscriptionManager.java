/*
 * Maintains one shared IndexDataCollection for all indices, keyed by Void so the only key is null.
 * When the base class calls doSubscribeAsync, an indices subscribe request is sent and its
 * response builds a collection with one IndexData per instrument, which is handed to subscribed.
 * Update pushes are merged into the held collection, adding entries for indices not seen before,
 * and are dropped while no collection is held. Unsubscribe sends its request and reports
 * unsubscribed once the server answers.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.marketdata.data.IndexData;
import au.com.bravitro.trademax.client.marketdata.data.IndexDataCollection;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerImpl;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCMessage.MessageType;
import com.dionglobal.trademax.mdp.protocol.MDPIndexData;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import org.softee.management.annotation.MBean;

@Singleton
@MBean
public class IndicesSubscriptionManager extends SubscriptionManagerImpl<Void, IndexDataCollection> {

    private final ClientSession clientSession;

    @Inject
    public IndicesSubscriptionManager(ClientSession clientSession, DelayedUnsubscribeManager delayedUnsubscribeManager) {
        super(delayedUnsubscribeManager);
        this.clientSession = clientSession;

        // TCMessageIndicesSubscriptionUpdate
        this.clientSession.subscribe(MessageType.INDICES_SUBSCRIPTION_UPDATE, new MessageHandler() {
            @Override
            public void onMessage(TCMessage message) {
                // One push can carry several indices; each is merged on its own.
                for (MDPIndexData indexData : message.getIndicesSubscriptionUpdate().getIndexDataList()) {
                    updateIndexData(indexData);
                }
            }
        });
    }

    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(Void key) {
        // Every subscription gets the same ten-second delay.
        return UnsubscribeDelay.TEN_SECONDS;
    }

    private void updateIndexData(MDPIndexData pushIndexData) {
        // Null is the only Void value, so this fetches the single shared collection.
        final IndexDataCollection indexDataCollection = getData(null);
        // With no collection held, the push is discarded rather than starting a new collection.
        if (indexDataCollection == null) {
            return;
        }
        InstrumentId instrumentId = InstrumentId.fromPush(pushIndexData.getInstrumentId());
        IndexData indexData = indexDataCollection.getIndexData(instrumentId);
        // An index first seen in a push is created from its security code and description and
        // added, so the collection can grow after the subscribe response.
        if (indexData == null) {
            indexData = new IndexData(instrumentId, pushIndexData.getSecurityCode(), pushIndexData.getDescription());
            indexDataCollection.addIndexData(instrumentId, indexData);
        }
        // Applied to new and existing entries alike, so a new entry ends up with the same fields
        // as one built from the subscribe response.
        indexData.updateFromPush(pushIndexData);
    }

    @Override
    protected void doSubscribeAsync(Void v) {
        TCMessage.Builder indicesRequest = clientSession.prepareMessage(MessageType.INDICES_SUBSCRIBE_REQUEST);
        clientSession.sendRequest(indicesRequest.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(TCMessage message) {
                List<MDPIndexData> indexDataList = message.getIndicesSubscribeResponse().getIndexDataList();
                // A fresh collection for each response, holding only this response's indices; an
                // empty list gives an empty collection.
                IndexDataCollection indexDataCollection = new IndexDataCollection();
                for (MDPIndexData pushIndexData : indexDataList) {
                    InstrumentId instrumentId = InstrumentId.fromPush(pushIndexData.getInstrumentId());
                    IndexData indexData = new IndexData(instrumentId, pushIndexData.getSecurityCode(), pushIndexData.getDescription());
                    indexData.updateFromPush(pushIndexData);
                    indexDataCollection.addIndexData(instrumentId, indexData);
                }
                // Null is passed as the key since Void has no other value; the qualified this
                // reaches the manager from inside the anonymous handler.
                IndicesSubscriptionManager.this.subscribed(null, indexDataCollection);
            }
        });
    }

    @Override
    protected void doUnsubscribeAsync(Void v) {
        // Carries no key fields; the message type alone asks for all indices to stop.
        TCMessage.Builder indicesRequest = clientSession.prepareMessage(MessageType.INDICES_UNSUBSCRIBE_REQUEST);
        clientSession.sendRequest(indicesRequest.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(TCMessage message) {
                // Reported only once the server replies to the unsubscribe request.
                IndicesSubscriptionManager.this.unsubscribed(null);
            }
        });
    }
}
