/*
 * Bundles one row of the combination viewer: an optional leg, the instrument it resolves to and
 * that instrument's price data. It also holds a shared Reference to the subscription that produced
 * the instrument. Disposing the row releases that subscription.
 */
package au.com.bravitro.trademax.client.widget.tmc;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentLeg;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.common.ref.Reference;

public class InstrumentLegWithInstrument implements Disposable {

    /**
     * Holds a Reference rather than the handle itself, so a handle set after construction is still
     * the one released.
     */
    private final Reference<SubscriptionHandle> subscriptionHandleRef;

    private final InstrumentLeg instrumentLeg;
    private final Instrument instrument;

    private final InstrumentPriceData priceData;

    public InstrumentLegWithInstrument(Reference<SubscriptionHandle> subscriptionHandleRef, InstrumentLeg instrumentLeg, Instrument instrument, InstrumentPriceData priceData) {
        this.subscriptionHandleRef = subscriptionHandleRef;
        this.instrumentLeg = instrumentLeg;
        this.instrument = instrument;
        this.priceData = priceData;
    }

    public InstrumentLeg getInstrumentLeg() {
        return instrumentLeg;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public InstrumentPriceData getPriceData() {
        return priceData;
    }

    @Override
    public void dispose() {
        // Nulling the Reference after unsubscribing makes a second dispose do nothing.
        if (subscriptionHandleRef.get() != null) {
            subscriptionHandleRef.get().unsubscribe();
            subscriptionHandleRef.set(null);
        }
    }
}
