package au.com.bravitro.trademax.client.widget.allocations;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the instruments for a list of order legs and reports once every leg's instrument has
 * arrived.
 */
public class LegInstrumentsSubscription {

    private final Collection<SubscriptionHandle> subscriptionHandles = new ArrayList<>();
    private final Map<Integer, Instrument> instrumentsById = new HashMap<>();

    public Instrument getInstrument(Integer instrumentId) {
        return instrumentsById.get(instrumentId);
    }

    /**
     * Unsubscribes every handle but keeps the handles and instruments.
     */
    public void dispose() {
        for (SubscriptionHandle subscriptionHandle : subscriptionHandles) {
            subscriptionHandle.unsubscribe();
        }
    }

    public static void subscribeToLegInstruments(InstrumentSubscriptionManager instrumentSubscriptionManager,
                                                 final List<OrderLeg> orderLegs, final SubscribedCallback callback) {
        final LegInstrumentsSubscription subscription = new LegInstrumentsSubscription();

        for (final OrderLeg orderLeg : orderLegs) {
            subscription.subscriptionHandles.add(
                instrumentSubscriptionManager.subscribe(orderLeg.getInstrumentId(), new Subscriber<InstrumentId, Instrument>() {
                    @Override
                    public void subscribed(InstrumentId instrumentId, Instrument instrument) {
                        subscription.instrumentsById.put(instrumentId.getId(), instrument);

                        // Counts distinct instrument ids against legs, so legs sharing an
                        // instrument never complete. An empty leg list never calls back. Later
                        // updates after completion call back again.
                        if (subscription.instrumentsById.size() == orderLegs.size()) {
                            callback.onLegInstrumentsSubscribed(subscription);
                        }
                    }
                }));
        }
    }

    public interface SubscribedCallback {
        void onLegInstrumentsSubscribed(LegInstrumentsSubscription subscription);
    }
}
