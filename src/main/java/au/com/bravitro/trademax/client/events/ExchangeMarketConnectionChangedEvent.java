/*
 * Pairs an ExchangeMarket with a boolean connection status, both final and set only by the
 * constructor.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

/**
 * Event fired when an {@link au.com.bravitro.trademax.client.domain.trading.ExchangeMarket} connection state changes
 */
public class ExchangeMarketConnectionChangedEvent {

    private final ExchangeMarket exchangeMarket;
    /**
     * A plain flag rather than a state enum; receivers see only the new value, not the value it
     * replaced.
     */
    private final boolean connectionStatus;

    public ExchangeMarketConnectionChangedEvent(ExchangeMarket exchangeMarket, boolean connectionStatus) {
        this.exchangeMarket = exchangeMarket;
        this.connectionStatus = connectionStatus;
    }

    public ExchangeMarket getExchangeMarket() {
        return exchangeMarket;
    }

    public boolean isConnectionStatus() {
        return connectionStatus;
    }
}
