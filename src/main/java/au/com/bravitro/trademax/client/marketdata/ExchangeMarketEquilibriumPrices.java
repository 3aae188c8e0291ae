/*
 * Keeps one EquilibriumPrice per instrument in an observable map and applies pushed equilibrium
 * price batches to it. updateEquilibriumPrices passes each pushed entry to setEquilibriumPrice,
 * which puts a new EquilibriumPrice the first time an instrument is seen and afterwards changes
 * the stored object in place, without another put on the map. Listeners are attached strongly and
 * removed through the returned RemoveHandler.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.marketdata.data.EquilibriumPrice;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.support.listener.ObservableMapWeakWrapper;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.listener.WeakFXCollections;

import com.dionglobal.trademax.client.protocol.TCEquilibriumPrices;
import com.dionglobal.trademax.mdp.protocol.MDPEquilibriumPrice;

import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;

class ExchangeMarketEquilibriumPrices {

    private final ObservableMapWeakWrapper<InstrumentId, EquilibriumPrice> equilibriumPrices;

    ExchangeMarketEquilibriumPrices() {
        equilibriumPrices = WeakFXCollections.observableHashMap();
    }

    /**
     * The returned handle removes exactly this listener, so the caller must keep it and call
     * remove() to detach.
     */
    RemoveHandler addEquilibriumPricesChangesListener(final MapChangeListener<InstrumentId, EquilibriumPrice> strongListener) {
        equilibriumPrices.addStrongListener(strongListener);
        return new RemoveHandler() {
            @Override
            public void remove() {
                equilibriumPrices.removeStrongListener(strongListener);
            }
        };
    }

    /**
     * The parameter shadows the field of the same name; the loop reads the pushed message, not the
     * map.
     */
    void updateEquilibriumPrices(TCEquilibriumPrices equilibriumPrices) {
        for (MDPEquilibriumPrice equilibriumPrice : equilibriumPrices.getEquilibriumPriceList()) {
            setEquilibriumPrice(equilibriumPrice);
        }
    }

    void setEquilibriumPrice(MDPEquilibriumPrice equilibriumPriceData) {
        InstrumentId instrumentId = InstrumentId.fromPush(equilibriumPriceData.getInstrumentId());
        // Looking up by the InstrumentId built from the push means a repeated instrument updates
        // one shared object instead of replacing it.
        EquilibriumPrice equilibriumPrice = equilibriumPrices.get(instrumentId);
        if (equilibriumPrice == null) {
            equilibriumPrices.put(instrumentId, new EquilibriumPrice(equilibriumPriceData));
        } else {
            equilibriumPrice.updateFromPush(equilibriumPriceData);
        }
    }

    EquilibriumPrice getEquilibriumPrice(InstrumentId instrumentId) {
        return equilibriumPrices.get(instrumentId);
    }

    /**
     * Returns the live map itself, so callers see every later insertion.
     */
    ObservableMap<InstrumentId,EquilibriumPrice> getEquilibriumPrices() {
        return equilibriumPrices;
    }

}
