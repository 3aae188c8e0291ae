/*
 * Wraps an option holding record with a live market price from instrument price data, plus a
 * selection flag held in this object. All other properties pass through from the holding. Only a
 * market price is derived here; there is no market value or profit/loss. dispose must be called to
 * unbind the price binding and release the price subscription held in the reference.
 */
package au.com.bravitro.trademax.client.widget.pims.holdings;

import au.com.bravitro.trademax.client.domain.pims.PimsOptionHoldingProxy;
import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyStringObservable;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.common.ref.Reference;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;

public class PimsValuedOptionHolding {

    /**
     * Holder for the price subscription; dispose unsubscribes and sets it to null, so a second
     * dispose finds null and skips the unsubscribe.
     */
    private final Reference<SubscriptionHandle> priceDataSubscriptionHandleRef;
    /**
     * May be null; isInstrumentActive, descriptionProperty and getInstrumentId fall back when it
     * is.
     */
    private final InstrumentPriceData instrumentPriceData;
    private final PimsOptionHoldingProxy holdingProxy;
    private final InstrumentMarketPriceBinding instrumentMarketPriceBinding;
    /**
     * Selection state belongs to this wrapper, not to the holding record. It starts false and is
     * the same property returned by selectedProperty, so setSelected notifies its listeners.
     */
    private BooleanProperty selected = new SimpleBooleanProperty();


    public PimsValuedOptionHolding(final Reference<SubscriptionHandle> priceDataSubscriptionHandleRef,
                                   final InstrumentPriceData instrumentPriceData,
                                   final PimsOptionHoldingProxy holdingProxy) {
        this.priceDataSubscriptionHandleRef = priceDataSubscriptionHandleRef;
        this.instrumentPriceData = instrumentPriceData;
        this.holdingProxy = holdingProxy;
        // Built even when price data is null, in which case the market price stays null.
        this.instrumentMarketPriceBinding = new InstrumentMarketPriceBinding(instrumentPriceData);
    }

    public void dispose() {
        instrumentMarketPriceBinding.dispose();

        if (priceDataSubscriptionHandleRef.get() != null) {
            priceDataSubscriptionHandleRef.get().unsubscribe();
            priceDataSubscriptionHandleRef.set(null);
        }
    }

    public boolean isInstrumentActive() {
        return (instrumentPriceData != null && instrumentPriceData.getInstrument().isActive());
    }

    public ObservableStringValue descriptionProperty() {
        // Without price data, the shared null instance from ReadOnlyStringObservable is returned
        // instead of a new object.
        return instrumentPriceData != null ? instrumentPriceData.descriptionProperty() : ReadOnlyStringObservable.nullInstance();
    }

    public ReadOnlyProperty<Date> tradeDateProperty() {
        return holdingProxy.tradeDateProperty();
    }

    public ReadOnlyProperty<BigDecimal> multiplierProperty() {
        return holdingProxy.multiplierProperty();
    }

    public ReadOnlyProperty<Integer> lotsProperty() {
        return holdingProxy.lotsProperty();
    }

    public ReadOnlyProperty<BigDecimal> intradayAvailableUnitsProperty() {
        return holdingProxy.intradayAvailableUnitsProperty();
    }

    public ReadOnlyStringProperty securityCodeProperty() {
        return holdingProxy.securityCodeProperty();
    }

    public ReadOnlyStringProperty exerciseStyleProperty() {
        return holdingProxy.exerciseStyleProperty();
    }

    public ReadOnlyProperty<Date> expiryMonthProperty() {
        return holdingProxy.expiryMonthProperty();
    }

    public ReadOnlyProperty<BigDecimal> tradedPriceProperty() {
        return holdingProxy.tradedPriceProperty();
    }

    public ReadOnlyStringProperty optionTypeProperty() {
        return holdingProxy.optionTypeProperty();
    }

    public ReadOnlyStringProperty contractTypeProperty() {
        return holdingProxy.contractTypeProperty();
    }

    public ReadOnlyStringProperty exercisePriceProperty() {
        return holdingProxy.exercisePriceProperty();
    }

    /**
     * @return the market price.
     */
    public ObservableValue<BigDecimal> marketPriceProperty() {
        // Equilibrium, then last, then close price, or null if none is set.
        return instrumentMarketPriceBinding;
    }

    public boolean isSelected() {
        return selected.get();
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    public InstrumentId getInstrumentId() {
        // Null when there is no price data.
        return instrumentPriceData != null ? instrumentPriceData.getInstrumentId() : null;
    }
}
