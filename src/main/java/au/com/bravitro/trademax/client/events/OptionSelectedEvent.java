/*
 * Bundles what is known about a selected option: a generic source object, the TradeMaxWindow it
 * came from, the option's price data, a valuation parameter set and the underlying's price data.
 * All five fields are final and set only by the constructor, which does no null checks, so
 * receivers get exactly what the publisher passed.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationParameterSet;

public class OptionSelectedEvent {
    /**
     * Typed as Object, unlike sourceWindow, so any component can name itself as the originator.
     */
    private final Object source;
    private final TradeMaxWindow sourceWindow;
    private final InstrumentPriceData optionPriceData;
    private final OptionValuationParameterSet optionValuationParameterSet;
    private final InstrumentPriceData underlyingPriceData;
    /**
     * optionPriceData and underlyingPriceData share the InstrumentPriceData type, so swapping them
     * still compiles; the option goes third and the underlying goes fifth.
     */
    public OptionSelectedEvent(Object source,
                               TradeMaxWindow sourceWindow,
                               InstrumentPriceData optionPriceData,
                               OptionValuationParameterSet optionValuationParameterSet,
                               InstrumentPriceData underlyingPriceData) {
        this.source = source;
        this.sourceWindow = sourceWindow;
        this.optionPriceData = optionPriceData;
        this.optionValuationParameterSet = optionValuationParameterSet;
        this.underlyingPriceData = underlyingPriceData;
    }

    public Object getSource() {
        return source;
    }

    public TradeMaxWindow getSourceWindow() {
        return sourceWindow;
    }

    public InstrumentPriceData getOptionPriceData() {
        return optionPriceData;
    }

    public OptionValuationParameterSet getOptionValuationParameterSet() {
        return optionValuationParameterSet;
    }

    public InstrumentPriceData getUnderlyingPriceData() {
        return underlyingPriceData;
    }
}
