/*
 * Keeps a single subscription to international index data, keyed by null since the key type is
 * Void, so all subscribers share one InternationalIndexDataCollection. doSubscribeAsync sends the
 * subscribe request, builds the collection from its response and hands it to the base class
 * through subscribed. INTL_INDICES_UPDATE pushes then replace the contents of that held
 * collection. doUnsubscribeAsync sends the unsubscribe request and reports unsubscribed once the
 * response arrives.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.marketdata.data.InternationalIndexData;
import au.com.bravitro.trademax.client.marketdata.data.InternationalIndexDataCollection;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerImpl;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.mdp.protocol.MDPInternationalIndexData;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.softee.management.annotation.MBean;

@Singleton
@MBean
public class InternationalIndicesSubscriptionManager extends SubscriptionManagerImpl<Void, InternationalIndexDataCollection> {

    private final ClientSession clientSession;

    @Inject
    public InternationalIndicesSubscriptionManager(
            ClientSession clientSession, DelayedUnsubscribeManager delayedUnsubscribeManager
    ) {
        super(delayedUnsubscribeManager);
        this.clientSession = clientSession;

        this.clientSession.subscribe(TCMessage.MessageType.INTL_INDICES_UPDATE, new MessageHandler() {
            @Override
            public void onMessage(TCMessage message) {
                updateIndexData(message.getInternationalIndicesUpdate().getIndicesList());
            }
        });

    }

    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(Void key) {
        return UnsubscribeDelay.TEN_SECONDS;
    }

    private void updateIndexData(List<MDPInternationalIndexData> pushIndexData) {
        // Updates that arrive while no collection is held, for example before the subscribe
        // response or after unsubscribing, are dropped.
        InternationalIndexDataCollection indexDataCollection = getData(null);
        if (indexDataCollection == null) {
            return;
        }
        // Each push rebuilds every index entry from scratch instead of editing existing entries.
        // The held collection object is kept, and only its contents are passed to set.
        List<InternationalIndexData> indexDatas = new ArrayList<>();

        for (MDPInternationalIndexData data : pushIndexData) {
            String indexName = data.getIndexName();
            String place = data.getPlace();
            InternationalIndexData indexData = new InternationalIndexData(indexName, place);
            indexData.updateFromPush(data);

            indexDatas.add(indexData);
        }

        indexDataCollection.set(indexDatas);
    }

    @Override
    protected void doSubscribeAsync(Void key) {
        TCMessage.Builder indicesRequest = clientSession.prepareMessage(TCMessage.MessageType.INTL_INDICES_SUBSCRIBE_REQUEST);
        clientSession.sendRequest(indicesRequest.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(TCMessage message) {
                List<MDPInternationalIndexData> indexDataList = message.getInternationalIndicesSubscribeResponse().getIndicesList();

                // A new collection is built from the response's full index list. An empty list
                // still produces a collection, so the subscription completes either way.
                InternationalIndexDataCollection indexDataCollection = new InternationalIndexDataCollection();
                List<InternationalIndexData> indexDatas = new ArrayList<>();

                for (MDPInternationalIndexData pushIndexData : indexDataList) {
                    InternationalIndexData indexData = new InternationalIndexData(pushIndexData.getIndexName(), pushIndexData.getPlace());
                    indexData.updateFromPush(pushIndexData);
                    indexDatas.add(indexData);
                }

                indexDataCollection.set(indexDatas);
                // The null key matches the null used by getData in updateIndexData, which is how
                // pushed updates find this collection.
                subscribed(null, indexDataCollection);
            }
        });
    }

    @Override
    protected void doUnsubscribeAsync(Void key) {
        final TCMessage.Builder indicesRequest = clientSession.prepareMessage(TCMessage.MessageType.INTL_INDICES_UNSUBSCRIBE_REQUEST);
        clientSession.sendRequest(indicesRequest.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(TCMessage message) {
                // The response content is not read; any response completes the unsubscribe for the
                // single null key.
                unsubscribed(null);
            }
        });
    }
}
