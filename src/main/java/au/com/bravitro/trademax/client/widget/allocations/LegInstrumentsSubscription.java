/*
 * Subscribes to the instrument of every order leg and calls back once, after instruments for all
 * distinct leg instrument ids have arrived. The static factory builds the instance, collects the
 * ids into a set and opens one subscription per leg, so legs sharing an instrument open one
 * subscription each. Arriving instruments are kept by id for getInstrument, and dispose releases
 * every handle the factory collected.
 */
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LegInstrumentsSubscription {

    private final Collection<SubscriptionHandle> subscriptionHandles = new ArrayList<>();
    private final Map<Integer, Instrument> instrumentsById = new HashMap<>();
    /**
     * Set when the callback is made, so it runs at most once per subscription.
     */
    private boolean completed;

    /**
     * Returns null for any id whose instrument has not been delivered yet.
     */
    public Instrument getInstrument(Integer instrumentId) {
        return instrumentsById.get(instrumentId);
    }

    public void dispose() {
        for (SubscriptionHandle subscriptionHandle : subscriptionHandles) {
            subscriptionHandle.unsubscribe();
        }
    }

    public static void subscribeToLegInstruments(InstrumentSubscriptionManager instrumentSubscriptionManager,
                                                 final List<OrderLeg> orderLegs, final SubscribedCallback callback) {
        final LegInstrumentsSubscription subscription = new LegInstrumentsSubscription();
        final Set<Integer> legInstrumentIds = new HashSet<>();
        for (OrderLeg orderLeg : orderLegs) {
            legInstrumentIds.add(orderLeg.getInstrumentId().getId());
        }
        // The set is empty only when there are no legs, in which case the loop below opens
        // nothing, so the callback is made here at once.
        if (legInstrumentIds.isEmpty()) {
            subscription.completed = true;
            callback.onLegInstrumentsSubscribed(subscription);
        }

        for (final OrderLeg orderLeg : orderLegs) {
            subscription.subscriptionHandles.add(
                instrumentSubscriptionManager.subscribe(orderLeg.getInstrumentId(), new Subscriber<InstrumentId, Instrument>() {
                    @Override
                    public void subscribed(InstrumentId instrumentId, Instrument instrument) {
                        // Each delivery overwrites the entry for its id, so getInstrument returns
                        // the latest instrument received.
                        subscription.instrumentsById.put(instrumentId.getId(), instrument);

                        // Counts distinct instrument ids against the legs' distinct instruments
                        // and calls back only once.
                        if (!subscription.completed
                            && subscription.instrumentsById.keySet().containsAll(legInstrumentIds)) {
                            subscription.completed = true;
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
