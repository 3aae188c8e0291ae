/*
 * Keeps one client-wide map of risk stress test statuses in step with the server under a single
 * subscription whose key is always null. Subscribing sends a request and builds the map from the
 * statuses in the response, then hands it to the base manager. Pushed update messages, handled by
 * a listener registered in the constructor, are applied in place to that same map. Unsubscribing
 * sends a request and releases the subscription once the server acknowledges it.
 */
package au.com.bravitro.trademax.client.marketdata.subscriptions;

import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.MessageHandler;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.marketdata.data.RiskStressTestStatusMap;
import au.com.bravitro.trademax.client.support.subscription.DelayedUnsubscribeManager;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManagerImpl;
import au.com.bravitro.trademax.client.support.subscription.UnsubscribeDelay;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCRiskStressTestStatus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import org.softee.management.annotation.MBean;

@Singleton
@MBean
public class RiskStressTestStatusSubscriptionManager extends SubscriptionManagerImpl<Void, RiskStressTestStatusMap> {

    /**
     * Used both to receive pushed updates and to send the subscribe and unsubscribe requests.
     */
    private final ClientSession clientSession;

    @Inject
    public RiskStressTestStatusSubscriptionManager(final ClientSession clientSession, final DelayedUnsubscribeManager delayedUnsubscribeManager) {
        super(delayedUnsubscribeManager);
        this.clientSession = clientSession;


        // Registered once per instance, for its whole lifetime, whether or not a subscription is
        // active.
        this.clientSession.subscribe(TCMessage.MessageType.RISK_STRESS_TEST_STATUS_UPDATE, new MessageHandler() {


            @Override
            public void onMessage(final TCMessage message) {
                // The key type is Void, so null is the only key; updates change the stored map in
                // place rather than replacing it.
                final RiskStressTestStatusMap map = getData(null);
                for (final TCRiskStressTestStatus tcRiskStressTestStatus : message.getRiskStressTestStatusUpdate().getStatusesList()) {
                    map.updateStressTestStatus(tcRiskStressTestStatus);
                }
            }
        });
    }

    @Override
    protected UnsubscribeDelay getUnsubscribeDelay(final Void key) {
        // The subscription is dropped as soon as it is released, with no grace period.
        return UnsubscribeDelay.NO_DELAY;
    }

    @Override
    protected void doSubscribeAsync(final Void key) {
        final TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.RISK_STRESS_TEST_STATUS_SUBSCRIBE_REQUEST);
        clientSession.sendRequest(request.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(final TCMessage message) {
                // A fresh map is filled from the full status snapshot in the response before it is
                // registered with subscribed.
                final RiskStressTestStatusMap map = new RiskStressTestStatusMap();
                final List<TCRiskStressTestStatus> stressTestStatuses = message.getRiskStressTestStatusSubscribeResponse().getStatusesList();
                for (final TCRiskStressTestStatus stressTestStatus : stressTestStatuses) {
                    map.updateStressTestStatus(stressTestStatus);
                }
                subscribed(null, map);
            }
        });
    }

    @Override
    protected void doUnsubscribeAsync(final Void key) {
        final TCMessage.Builder request = clientSession.prepareMessage(TCMessage.MessageType.RISK_STRESS_TEST_STATUS_UNSUBSCRIBE_REQUEST);
        clientSession.sendRequest(request.build(), new RequestResponseHandler() {
            @Override
            public void handleResponse(TCMessage message) {
                // Local state is released only after the server answers the unsubscribe request.
                unsubscribed(null);
            }
        });
    }


}
