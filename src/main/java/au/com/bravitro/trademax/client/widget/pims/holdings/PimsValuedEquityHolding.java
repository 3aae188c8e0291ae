/*
 * Wraps an equity holding record with live pricing, passing most of the holding's properties
 * straight through. The derived values form a chain: price data feeds
 * InstrumentMarketPriceBinding, which feeds PositionMarketValueBinding (price times units). That
 * market value then feeds a subtract binding against the holding's total value for profit/loss,
 * and MarginSecurityValueBinding with the lvr for margin security value. Units are read once, in
 * the constructor, so a later change to the holding's total holding does not change market value.
 * dispose must be called to unbind this chain and release the price subscription held in the
 * reference.
 */
package au.com.bravitro.trademax.client.widget.pims.holdings;

import au.com.bravitro.trademax.client.domain.pims.PimsEquityHoldingProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentAnnouncementStatus;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.dionglobal.trademax.common.ref.Reference;

import java.math.BigDecimal;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class PimsValuedEquityHolding {

    /**
     * Holder for the price subscription; dispose unsubscribes and sets it to null, so a second
     * dispose finds null and skips the unsubscribe.
     */
    private final Reference<SubscriptionHandle> priceDataSubscriptionHandleRef;
    /**
     * May be null; isInstrumentActive, instrumentDescriptionProperty, announcementStatusProperty
     * and getInstrumentId fall back when it is.
     */
    private final InstrumentPriceData instrumentPriceData;
    private final PimsEquityHoldingProxy holdingProxy;
    private final InstrumentMarketPriceBinding instrumentMarketPriceBinding;
    private final PositionMarketValueBinding marketValueBinding;
    private final ObjectBinding<BigDecimal> profitLossBinding;
    private final ObjectBinding<BigDecimal> marginSecurityValueBinding;

    public PimsValuedEquityHolding(final Reference<SubscriptionHandle> priceDataSubscriptionHandleRef,
                                   final InstrumentPriceData instrumentPriceData,
                                   final PimsEquityHoldingProxy holdingProxy) {

        this.priceDataSubscriptionHandleRef = priceDataSubscriptionHandleRef;
        this.instrumentPriceData = instrumentPriceData;
        this.holdingProxy = holdingProxy;

        this.instrumentMarketPriceBinding = new InstrumentMarketPriceBinding(instrumentPriceData);
        // Passes the current total holding value, not the property, so market value tracks price
        // changes only.
        this.marketValueBinding = new PositionMarketValueBinding(this.instrumentMarketPriceBinding, holdingProxy.totalHoldingProperty().getValue());
        // Profit/loss is derived from market value and the holding's total value; it depends on
        // marketValueBinding, so it is invalidated whenever the price changes.
        this.profitLossBinding = (ObjectBinding) new BigDecimalBindings.BigDecimalSubtractBinding(marketValueBinding, holdingProxy.totalValueProperty(), false);
        this.marginSecurityValueBinding = new MarginSecurityValueBinding(marketValueBinding, holdingProxy.lvrProperty());
    }

    /**
     * Disposes each of the four bindings built in the constructor and releases the subscription.
     */
    public void dispose() {
        marketValueBinding.dispose();
        profitLossBinding.dispose();
        instrumentMarketPriceBinding.dispose();

        if (priceDataSubscriptionHandleRef.get() != null) {
            priceDataSubscriptionHandleRef.get().unsubscribe();
            priceDataSubscriptionHandleRef.set(null);
        }
        marginSecurityValueBinding.dispose();
    }

    public ObservableStringValue securityCodeProperty() {
        return holdingProxy.securityCodeProperty();
    }

    public boolean isInstrumentActive() {
        // False when there is no price data.
        return (instrumentPriceData != null && instrumentPriceData.getInstrument().isActive());
    }

    public ObservableStringValue instrumentDescriptionProperty() {
        // Without price data, a new empty wrapper is returned on each call, so callers do not
        // share one instance.
        return instrumentPriceData != null ? instrumentPriceData.getInstrument().descriptionProperty() : new ReadOnlyStringWrapper();
    }

    public ReadOnlyProperty<Integer> chessRegisteredProperty() {
        return holdingProxy.chessRegisteredProperty();
    }

    public ReadOnlyProperty<Integer> nomineeRegisteredProperty() {
        return holdingProxy.nomineeRegisteredProperty();
    }

    public ReadOnlyProperty<BigDecimal> totalValueProperty() {
        return holdingProxy.totalValueProperty();
    }

    public ReadOnlyProperty<Integer> totalHoldingProperty() {
        return holdingProxy.totalHoldingProperty();
    }

    public ReadOnlyProperty<BigDecimal> intradayAvailableUnitsProperty() {
        return holdingProxy.intradayAvailableUnitsProperty();
    }

    public ReadOnlyProperty<BigDecimal> lvrProperty() {
        return holdingProxy.lvrProperty();
    }

    /**
     * Null whenever market value or lvr is null, including when there is no price data.
     */
    public ObservableObjectValue<BigDecimal> marginSecurityValueProperty() {
        return marginSecurityValueBinding;
    }

    public ReadOnlyProperty<Integer> chessHoldingProperty() {
        return holdingProxy.chessHoldingProperty();
    }

    public ObservableStringValue marketCodeProperty() {
        return holdingProxy.marketCodeProperty();
    }

    public ReadOnlyProperty<Integer> collateralTakeoverProperty() {
        return holdingProxy.collateralTakeoverProperty();
    }

    public ReadOnlyProperty<Integer> nomineeHoldingProperty() {
        return holdingProxy.nomineeHoldingProperty();
    }

    public ReadOnlyProperty<BigDecimal> averagePriceProperty() {
        return holdingProxy.averagePriceProperty();
    }

    public ReadOnlyProperty<Integer> openSellOrdersProperty() {
        return holdingProxy.openSellOrdersProperty();
    }

    /**
     * @return observable value for market value, may contain null.
     */
    public ObservableObjectValue<BigDecimal> marketValueProperty() {
        return marketValueBinding;
    }

    /**
     * @return observable value for profit vs loss, may contain null.
     */
    public ObservableObjectValue<BigDecimal> profitLossProperty() {
        return profitLossBinding;
    }

    /**
     * @return observable value for the market price, may contain null.
     */
    public ObservableObjectValue<BigDecimal> marketPriceProperty() {
        return instrumentMarketPriceBinding;
    }

    public ObservableObjectValue<InstrumentAnnouncementStatus> announcementStatusProperty() {
        // Without price data, a new empty property is returned on each call, holding null.
        return instrumentPriceData != null ? instrumentPriceData.announcementStatusProperty() : new SimpleObjectProperty<>();
    }

    public InstrumentId getInstrumentId() {
        // Null when there is no price data.
        return instrumentPriceData != null ? instrumentPriceData.getInstrumentId() : null;
    }

    public Instrument getInstrument() {
        // Unlike the other accessors, this dereferences price data without a check, so it requires
        // price data to be present.
        return instrumentPriceData.getInstrument();
    }

}
