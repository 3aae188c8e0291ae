/*
 * Wraps a net option position as a table row, passing every position property straight through and
 * adding a checkbox flag and a live market price. Price data comes in through
 * setInstrumentPriceData and is stored in an internal property. That property's listener swaps in
 * a new InstrumentMarketPriceBinding and rebinds marketPrice to it. The caller hands over the
 * price subscription handle, and dispose() cancels it. After dispose() the setters drop incoming
 * price data and cancel any handle passed to them.
 */
package au.com.bravitro.trademax.client.gbst.holdings;

import au.com.bravitro.trademax.client.domain.gbst.GbstNetOptionPositionProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.pims.holdings.InstrumentMarketPriceBinding;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class GbstNetOptionPositionRow implements GbstNetOptionPositionProxy, Disposable
{
    /**
     * Checkbox state shared with the table: the checkbox cell writes it, and both the row styling
     * and the table's getSelectedItems read it.
     */
    private BooleanProperty selected = new SimpleBooleanProperty( false );
    /**
     * The wrapped position; every proxy getter below returns its properties unchanged, so table
     * cells observe the source properties directly.
     */
    private final GbstNetOptionPositionProxy netOptionPosition;
    /**
     * Held only so dispose() can cancel the feed; null until the caller supplies it, and null
     * again after dispose().
     */
    private SubscriptionHandle instrumentPriceDataSubscriptionHandle;
    /**
     * Internal holder for the latest price data; its change listener, not the setter, does the
     * rebinding.
     */
    private Property<InstrumentPriceData> instrumentPriceDataProperty;
    private InstrumentMarketPriceBinding marketPriceBinding;
    /**
     * Final and never replaced, so cells keep observing the same object across every rebind.
     */
    private final SimpleObjectProperty<BigDecimal> marketPrice = new SimpleObjectProperty<>();

    /**
     * Once true, later price data is ignored and handles passed in later are cancelled at once.
     */
    private boolean disposed = false;

    public GbstNetOptionPositionRow(GbstNetOptionPositionProxy netOptionPosition)
    {
        this.instrumentPriceDataProperty = new SimpleObjectProperty<>();

        this.netOptionPosition = netOptionPosition;
        // Rebuild the market price binding whenever the price data changes
        instrumentPriceDataProperty.addListener( (observable, oldValue, newValue) -> {
            // The old binding is torn down first: marketPrice is unbound before the binding is
            // disposed, so it never observes a disposed binding.
            if(this.marketPriceBinding != null)
            {
                this.marketPrice.unbind();
                this.marketPriceBinding.dispose();
                this.marketPriceBinding = null;
            }

            // Null price data leaves no binding, so the market price is null.
            if(newValue != null)
            {
                // A fresh binding is built for each distinct price data object, so a second call
                // with a different object disposes the first binding and builds another. Setting
                // an equal object again fires no change, so nothing is rebuilt.
                this.marketPriceBinding = new InstrumentMarketPriceBinding( newValue );
                this.marketPrice.bind( this.marketPriceBinding );
            }
            else
                this.marketPrice.setValue( null );
        } );
    }

    /**
     * A handle arriving after dispose() is cancelled straight away rather than stored, so a
     * subscription that completes late is not left open.
     */
    public void setInstrumentPriceDataSubscriptionHandle(SubscriptionHandle instrumentPriceDataSubscriptionHandle)
    {
        if(!this.disposed )
            this.instrumentPriceDataSubscriptionHandle = instrumentPriceDataSubscriptionHandle;
        else
            instrumentPriceDataSubscriptionHandle.unsubscribe();
    }

    /**
     * Passing null clears the market price through the listener; the call is ignored entirely once
     * disposed.
     */
    public void setInstrumentPriceData(InstrumentPriceData instrumentPriceData)
    {
        if(!this.disposed )
            this.instrumentPriceDataProperty.setValue( instrumentPriceData );
    }

    @Override
    public void dispose()
    {
        // The subscription is cancelled before the price data is cleared.
        if(this.instrumentPriceDataSubscriptionHandle != null)
        {
            this.instrumentPriceDataSubscriptionHandle.unsubscribe();
            this.instrumentPriceDataSubscriptionHandle = null;
        }

        // Setting null runs the listener when the old value was non-null, which unbinds
        // marketPrice, disposes the binding and nulls the market price.
        this.instrumentPriceDataProperty.setValue( null );

        if(this.marketPriceBinding != null)
        {
            this.marketPriceBinding.dispose();
            this.marketPriceBinding = null;
        }

        // dispose() does not check this flag itself, so a second call finds every field already
        // cleared and changes nothing more.
        this.disposed = true;
    }

    public BooleanProperty selectedProperty()
    {
        return selected;
    }

    @Override
    public ReadOnlyObjectProperty<Integer> instrumentIdProperty()
    {
        return netOptionPosition.instrumentIdProperty();
    }

    @Override
    public ReadOnlyStringProperty exchangeCodeProperty()
    {
        return netOptionPosition.exchangeCodeProperty();
    }

    @Override
    public ReadOnlyStringProperty underlyingSecurityCodeProperty()
    {
        return netOptionPosition.underlyingSecurityCodeProperty();
    }

    @Override
    public ReadOnlyStringProperty securityCodeProperty()
    {
        return netOptionPosition.securityCodeProperty();
    }

    @Override
    public ReadOnlyStringProperty securityDescriptionProperty()
    {
        return netOptionPosition.securityDescriptionProperty();
    }

    @Override
    public ReadOnlyStringProperty optionTypeProperty()
    {
        return netOptionPosition.optionTypeProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Date> expiryDateProperty()
    {
        return netOptionPosition.expiryDateProperty();
    }

    @Override
    public ReadOnlyObjectProperty<BigDecimal> multiplierProperty()
    {
        return netOptionPosition.multiplierProperty();
    }

    @Override
    public ReadOnlyObjectProperty<BigDecimal> unitsPerLotProperty()
    {
        return netOptionPosition.unitsPerLotProperty();
    }

    @Override
    public ReadOnlyObjectProperty<BigDecimal> strikePriceProperty()
    {
        return netOptionPosition.strikePriceProperty();
    }

    @Override
    public ReadOnlyStringProperty exerciseStyleProperty()
    {
        return netOptionPosition.exerciseStyleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<BigDecimal> unitsProperty()
    {
        return netOptionPosition.unitsProperty();
    }

    @Override
    public ReadOnlyObjectProperty<BigDecimal> unfilledOpenOrderUnitsProperty()
    {
        return netOptionPosition.unfilledOpenOrderUnitsProperty();
    }

    @Override
    public ReadOnlyObjectProperty<BigDecimal> totalValueProperty()
    {
        return netOptionPosition.totalValueProperty();
    }

    @Override
    public ReadOnlyObjectProperty<BigDecimal> averagePriceProperty()
    {
        return netOptionPosition.averagePriceProperty();
    }

    /**
     * Returns a stable value that follows the current binding: null before any price data or after
     * dispose(). A later price change rebinds it, so a held reference stays current.
     */
    public ObservableValue<BigDecimal> marketPriceProperty()
    {
        return this.marketPrice;
    }
}
