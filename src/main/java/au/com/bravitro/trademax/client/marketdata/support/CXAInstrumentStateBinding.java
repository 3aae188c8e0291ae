/*
 * Turns the status enum that marketData holds for one instrument into a TradingState, and
 * recomputes it whenever that status property changes. Every state produced here has priority 0.
 */
package au.com.bravitro.trademax.client.marketdata.support;

import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.CXAInstrumentStatusType;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.TradingState;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.Property;

public class CXAInstrumentStateBinding extends ObjectBinding<TradingState>
{
    private final Property<CXAInstrumentStatusType> cxaInstrumentState;

    public CXAInstrumentStateBinding(MarketData marketData, InstrumentId instrumentId)
    {
        // The binding keeps the property it listens to, so computeValue reads the same object that
        // triggers its invalidation.
        cxaInstrumentState = marketData.ensureCXAInstrumentStatus(instrumentId);

        bind(cxaInstrumentState);
    }

    @Override
    protected TradingState computeValue()
    {
        CXAInstrumentStatusType instrumentStatusType = cxaInstrumentState.getValue();
        if (instrumentStatusType == null)
        {
            // A null status gets the same fallback state as the default branch, so callers receive
            // a TradingState object rather than null.
            return new TradingState("", 0);
        }
        switch (instrumentStatusType)
        {
            case CLOSED:
            case PRE_MARKET:
            case MOC_TRADING:
            case POST_MARKET:
            case HALTED:
            case PRE_OPEN:
            case PRE_CLOSE:
                // These seven statuses reuse the enum constant's own name as the state name, while
                // TRADING and TRADING_SUSPENDED are renamed to OPEN and SUSPENDED.
                return new TradingState(instrumentStatusType.name(), 0);
            case TRADING:
                return new TradingState("OPEN", 0);
            case TRADING_SUSPENDED:
                return new TradingState("SUSPENDED", 0);
            default:
                return new TradingState("", 0);
        }
    }
}
