/*
 * Value object that identifies an order by its exchange market plus that market's own order ID.
 * equals and hashCode both cover the two fields, so instances can serve as hash map keys.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

/**
 * a market order ID is an exchange market ID plus a unique order ID of this exchange.
 */
public class MarketOrderId {
    private final ExchangeMarket exchangeMarket;
    private final String exchangeMarketOrderId;

    public MarketOrderId(ExchangeMarket exchangeMarket, String exchangeMarketOrderId) {
        this.exchangeMarket = exchangeMarket;
        this.exchangeMarketOrderId = exchangeMarketOrderId;
    }

    public ExchangeMarket getExchangeMarket() {
        return exchangeMarket;
    }

    public String getExchangeMarketOrderId() {
        return exchangeMarketOrderId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MarketOrderId that = (MarketOrderId) o;

        if (exchangeMarket != that.exchangeMarket) return false;
        // The market is compared with != and the order ID with equals. The order ID must be
        // non-null here and in hashCode, because the constructor does not check it.
        if (!exchangeMarketOrderId.equals(that.exchangeMarketOrderId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination, so two IDs that are equal under equals produce
        // the same hash.
        int result = exchangeMarket.hashCode();
        result = 31 * result + exchangeMarketOrderId.hashCode();
        return result;
    }
}
