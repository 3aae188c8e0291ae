/*
 * Holds a set of instrument ids as a JavaFX observable set, copied from the given collection so
 * duplicates collapse and later changes to that collection don't reach it. Each change made
 * through add, remove or dispose, which clears the set, is reported to listeners on the set
 * returned by getInstrumentIds.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.support.Disposable;

import java.util.Collection;
import java.util.HashSet;

import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

public class DerivativesChain implements Disposable {
    private final ObservableSet<InstrumentId> instrumentIds;

    public DerivativesChain(Collection<InstrumentId> instrumentIds) {
        this.instrumentIds = FXCollections.observableSet(new HashSet<>(instrumentIds));
    }

    public void addInstrumentId(InstrumentId instrumentId) {
        instrumentIds.add(instrumentId);
    }

    public void removeInstrumentId(InstrumentId instrumentId) {
        instrumentIds.remove(instrumentId);
    }

    public ObservableSet<InstrumentId> getInstrumentIds() {
        return instrumentIds;
    }

    @Override
    public void dispose() {
        instrumentIds.clear();
    }
}
