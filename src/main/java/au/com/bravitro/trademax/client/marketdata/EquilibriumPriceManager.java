/*
 * Keeps equilibrium prices grouped by exchange market and currency code, with each group held in
 * its own ExchangeMarketEquilibriumPrices. Every operation first finds the group for its market
 * and currency, creating and storing an empty one on first use, and then delegates to it. So
 * listeners can be added and prices read before any price has arrived for that group.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.EquilibriumPrice;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import com.dionglobal.trademax.client.protocol.TCEquilibriumPrices;
import com.dionglobal.trademax.mdp.protocol.MDPEquilibriumPrice;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;

@Singleton
class EquilibriumPriceManager {

    private static final Logger logger = Logger.getLogger(EquilibriumPriceManager.class.getName());

    /**
     * Map key that pairs market and currency; markets compare by identity and currencies by
     * equals, and either may be null.
     */
    private static class Key {
        private final ExchangeMarket exchangeMarket;
        private final String currencyCode;

        private Key(ExchangeMarket exchangeMarket, String currencyCode) {
            this.exchangeMarket = exchangeMarket;
            this.currencyCode = currencyCode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            return exchangeMarket == key.exchangeMarket &&
                    Objects.equals(currencyCode, key.currencyCode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(exchangeMarket, currencyCode);
        }
    }

    /**
     * Entries are only ever added here, never removed, so a group and its listeners stay for the
     * life of this singleton.
     */
    private final Map<Key, ExchangeMarketEquilibriumPrices> exchangeMarketInstrumentPrices = Maps.newHashMap();

    @Inject
    /* package */ EquilibriumPriceManager(EventBus eventBus) {
        eventBus.register(this);
    }

    /**
     * Get-or-create: a fresh Key is built on every call, and Key's equals and hashCode find the
     * existing group. For example, two calls with the same market and currency return the same
     * object.
     */
    private ExchangeMarketEquilibriumPrices getExchangeMarketInstrumentPrices(ExchangeMarket exchangeMarket, String currencyCode) {
        Key key = new Key(exchangeMarket, currencyCode);
        ExchangeMarketEquilibriumPrices value = exchangeMarketInstrumentPrices.get(key);
        if (value == null) {
            value = new ExchangeMarketEquilibriumPrices();
            exchangeMarketInstrumentPrices.put(key, value);
        }
        return value;
    }


    /**
     * The handle returned by the group's registration is passed back unchanged, so the caller can
     * detach the listener later.
     */
    RemoveHandler addEquilibriumPricesChangesListener(ExchangeMarket exchangeMarket,
                                                      String currencyCode,
                                                      MapChangeListener<InstrumentId, EquilibriumPrice> strongListener) {
        return getExchangeMarketInstrumentPrices(exchangeMarket, currencyCode).addEquilibriumPricesChangesListener(strongListener);
    }

    /**
     * Both this and setEquilibriumPrice feed the same group for a given market and currency.
     */
    void updateEquilibriumPrices(ExchangeMarket exchangeMarket, String currencyCode,
                                 TCEquilibriumPrices equilibriumPrices) {
        getExchangeMarketInstrumentPrices(exchangeMarket, currencyCode).updateEquilibriumPrices(equilibriumPrices);
    }


    void setEquilibriumPrice(ExchangeMarket exchangeMarket, String currencyCode,
                             final MDPEquilibriumPrice equilibriumPriceData) {
        getExchangeMarketInstrumentPrices(exchangeMarket, currencyCode).setEquilibriumPrice(equilibriumPriceData);
    }

    /**
     * Creates the group if absent, so a lookup never lacks a group; what comes back for an unknown
     * instrument is up to the group.
     */
    EquilibriumPrice getEquilibriumPrice(ExchangeMarket exchangeMarket, String currencyCode, final InstrumentId instrumentId) {
        return getExchangeMarketInstrumentPrices(exchangeMarket, currencyCode).getEquilibriumPrice(instrumentId);
    }

    ObservableMap<InstrumentId, EquilibriumPrice> getEquilibriumPrices(ExchangeMarket exchangeMarket, String currencyCode) {
        return getExchangeMarketInstrumentPrices(exchangeMarket, currencyCode).getEquilibriumPrices();
    }

}
