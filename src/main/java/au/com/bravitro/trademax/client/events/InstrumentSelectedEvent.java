/*
 * Reports an instrument code chosen in a given TradeMaxWindow; both values are fixed at
 * construction, so receivers can compare the source window with their own.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;

public class InstrumentSelectedEvent {
    private final TradeMaxWindow sourceWindow;
    private final InstrumentCode instrumentCode;

    public InstrumentSelectedEvent(TradeMaxWindow sourceWindow, InstrumentCode instrumentCode) {
        this.sourceWindow = sourceWindow;
        this.instrumentCode = instrumentCode;
    }

    public InstrumentCode getInstrumentCode() {
        return instrumentCode;
    }

    public TradeMaxWindow getSourceWindow() {
        return sourceWindow;
    }
}
