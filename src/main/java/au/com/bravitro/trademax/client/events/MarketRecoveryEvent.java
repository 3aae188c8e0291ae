/*
 * Reports the current market data initialisation state and derives progress counts from the
 * declaration order of InitState.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.marketdata.MarketData;

public class MarketRecoveryEvent {

    private final MarketData.InitState state;

    public MarketRecoveryEvent(MarketData.InitState state) {
        this.state = state;
    }

    public MarketData.InitState getState() {
        return state;
    }

    public int totalStateCount() {
        return MarketData.InitState.values().length;
    }

    public int statesRemaining() {
        // The current state still counts as remaining: with five InitState constants and state at
        // ordinal 2, this gives 5 - 2 = 3, and the first state gives the full count.
        return totalStateCount() - state.ordinal();
    }

}
