/*
 * Number spinner for prices whose up and down steps move to the next valid price tick rather than
 * by a fixed amount. The tick rules come from PriceTickData. While instrumentProperty holds an
 * instrument, its tick data is used. Otherwise the spinner uses a default, which is set at
 * construction (the equity unknown-price ticks by default) or switched to the TMC variant by
 * forTMC. The midTick flag is passed to every step and changes how the tick data moves the price.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared;

import au.com.bravitro.trademax.client.marketdata.PriceTickHelper;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.PriceTickData;
import au.com.bravitro.trademax.client.support.textfield.NumberSpinner;

import java.math.BigDecimal;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class PriceSpinner extends NumberSpinner
{
    private final Property<Instrument> instrumentProperty = new SimpleObjectProperty<>();

    private PriceTickData defaultPriceTickData;
    private PriceTickData priceTickData;
    private final BooleanProperty midTickProperty = new SimpleBooleanProperty();

    public PriceSpinner()
    {
        this(PriceTickHelper.UNKNOWN_PRICE_EQUITY_TICK_DATA);
    }

    public PriceSpinner(PriceTickData defaultPriceTickData)
    {
        // The listener fires only when the instrument actually changes, so setting the same
        // instrument again does not reload its tick data.
        instrumentProperty.addListener(new ChangeListener<Instrument>()
        {
            @Override
            public void changed(ObservableValue<? extends Instrument> observableValue, Instrument oldValue, Instrument newValue)
            {
                onInstrumentChanged();
            }
        });
        this.defaultPriceTickData = defaultPriceTickData;
        priceTickData = defaultPriceTickData;
    }

    /**
     * Replaces both the default and the active tick data. If an instrument is already set, its
     * tick data is overridden until the instrument next changes.
     */
    public void forTMC()
    {
        defaultPriceTickData = PriceTickHelper.UNKNOWN_PRICE_TMC_TICK_DATA;
        priceTickData = defaultPriceTickData;
    }

    private void onInstrumentChanged()
    {
        Instrument instrument = instrumentProperty.getValue();
        // Clearing the instrument to null falls back to whichever default is current, including
        // one switched by forTMC.
        if (instrument != null)
            priceTickData = instrument.getPriceTickData();
        else
            priceTickData = defaultPriceTickData;
    }

    /**
     * @return the instrument property of this spinner
     */
    public Property<Instrument> instrumentProperty()
    {
        return instrumentProperty;
    }

    /**
     * Set the instrument for this spinner
     *
     * @param instrument the instrument for this spinner, may be {@code  null}
     */
    public void setInstrument(Instrument instrument)
    {
        instrumentProperty.setValue(instrument);
    }

    /**
     * @return the mid tick property of this spinner
     */
    public BooleanProperty midTickProperty()
    {
        return midTickProperty;
    }

    /**
     * @param midTick the midTick flag to control how prices are incremented
     */
    public void setMidTick(boolean midTick)
    {
        midTickProperty.setValue(midTick);
    }

    @Override
    protected BigDecimal incrementNumber(BigDecimal value)
    {
        // An empty field counts as zero, so the first up step gives the first tick above zero
        // under the active tick data.
        if (value == null)
            value = BigDecimal.ZERO;
        return priceTickData.getNextTickUp(value, midTickProperty.get());
    }

    @Override
    protected BigDecimal decrementNumber(BigDecimal value)
    {
        if (value == null)
            value = BigDecimal.ZERO;
        return priceTickData.getNextTickDown(value, midTickProperty.get());
    }
}
