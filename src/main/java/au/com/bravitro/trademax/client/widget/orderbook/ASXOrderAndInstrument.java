/*
 * Pairs an instrument with its order data and keeps an optional reference to a subscription
 * handle, so that whoever holds the pair can end that subscription through dispose once the pair
 * is no longer needed.
 */
package au.com.bravitro.trademax.client.widget.orderbook;

import au.com.bravitro.trademax.client.marketdata.data.ASXOrderData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.common.ref.Reference;

public class ASXOrderAndInstrument {

    private final Reference<SubscriptionHandle> subscriptionHandleReference;

    private final Instrument instrument;
    private final ASXOrderData orderData;

    public ASXOrderAndInstrument(
            Reference<SubscriptionHandle> subscriptionHandleReference,
            Instrument instrument,
            ASXOrderData orderData) {
        this.subscriptionHandleReference = subscriptionHandleReference;
        this.instrument = instrument;
        this.orderData = orderData;
    }

    /**
     * Does nothing if the reference is null or holds no handle; otherwise unsubscribes and clears
     * the reference, so a second call finds null and does nothing.
     */
    public void dispose() {
        if (subscriptionHandleReference != null && subscriptionHandleReference.get() != null) {
            subscriptionHandleReference.get().unsubscribe();
            subscriptionHandleReference.set(null);
        }
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public ASXOrderData getOrderData() {
        return orderData;
    }

}
