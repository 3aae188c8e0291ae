/*
 * Keeps IndexData objects keyed by InstrumentId in an observable map that callers can read or
 * watch directly. Lookup by id is a map get; lookup by security code scans the values.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.listener.WeakFXCollections;

import javafx.collections.ObservableMap;

public class IndexDataCollection implements Disposable {

    private final ObservableMap<InstrumentId,IndexData> indexData = WeakFXCollections.observableHashMap();

    public ObservableMap<InstrumentId, IndexData> getIndexData() {
        return indexData;
    }

    public IndexData getIndexData(InstrumentId instrumentId) {
        return indexData.get(instrumentId);
    }

    /**
     * Linear scan returning the first value whose security code equals the argument, or null if
     * none matches. A null argument throws, and with duplicate codes the match depends on map
     * iteration order.
     */
    public IndexData getIndexData(String securityCode) {
        for(IndexData index:indexData.values()) {
            if(securityCode.equals(index.getSecurityCode()))
                return index;
        }
        return null;
    }

    /**
     * Replaces any entry already stored under the same id.
     */
    public void addIndexData(InstrumentId instrumentId, IndexData indexData) {
        this.indexData.put(instrumentId,indexData);
    }

    @Override
    public void dispose() {
    }
}
