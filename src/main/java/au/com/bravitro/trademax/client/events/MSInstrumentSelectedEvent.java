/*
 * Same shape as InstrumentSelectedEvent, but it carries an MSInstrument object together with the
 * TradeMaxWindow it was selected in, both fixed at construction.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.marketdata.data.MSInstrument;

public class MSInstrumentSelectedEvent {
    private final TradeMaxWindow sourceWindow;
    private final MSInstrument instrument;

    public MSInstrumentSelectedEvent(TradeMaxWindow sourceWindow, MSInstrument instrument) {
        this.sourceWindow = sourceWindow;
        this.instrument = instrument;
    }

    public MSInstrument getInstrument() {
        return instrument;
    }

    public TradeMaxWindow getSourceWindow() {
        return sourceWindow;
    }
}
