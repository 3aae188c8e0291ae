/*
 * Holds one chain row: the instrument, its lazily filled price data and a selection flag that can
 * be bound. On dispose it releases the row's instrument subscription and its price data
 * subscription.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceDataLazy;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.common.ref.Reference;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class DerivativeData implements Disposable {

    /**
     * Must not be null, because dispose calls get() on it without a check.
     */
    private final Reference<SubscriptionHandle> instrumentSubscriptionHandle;
    private final Instrument instrument;
    private final InstrumentPriceDataLazy instrumentPriceData;
    /**
     * Starts unselected.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    public DerivativeData(Instrument instrument, Reference<SubscriptionHandle> instrumentSubscriptionHandle,
                          InstrumentPriceDataLazy instrumentPriceData) {
        this.instrumentSubscriptionHandle = instrumentSubscriptionHandle;
        this.instrument = instrument;
        this.instrumentPriceData = instrumentPriceData;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public InstrumentPriceData getInstrumentPriceData() {
        return instrumentPriceData;
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public final boolean isSelected() {
        return selectedProperty().get();
    }

    public final void setSelected(boolean selected) {
        selectedProperty().set(selected);
    }

    @Override
    public void dispose() {
        // After the handle is unsubscribed it is cleared, so a second dispose skips it, while the
        // price data, when present, is unsubscribed on every call.
        if (instrumentSubscriptionHandle.get() != null) {
            instrumentSubscriptionHandle.get().unsubscribe();
            instrumentSubscriptionHandle.set(null);
        }
        if (instrumentPriceData != null) {
            instrumentPriceData.unsubscribe();
        }
    }
}
