/*
 * Publishes the international index rows as one observable list. Each call to set builds a new
 * sorted list and replaces the published value, rather than editing the old list in place.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.support.Disposable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javafx.beans.value.ObservableObjectValue;

public class InternationalIndexDataCollection implements Disposable {
    private final LiteObjectObservable<List<InternationalIndexData>> indexData;

    public InternationalIndexDataCollection() {
        this.indexData = new LiteObjectObservable<List<InternationalIndexData>>();
    }

    public ObservableObjectValue<List<InternationalIndexData>> indexDataProperty() {
        return this.indexData;
    }

    /**
     * Orders the rows by their sortOrderId, whatever order the ids arrive in and wherever they
     * start; rows with the same id keep their arrival order.
     */
    public void set(final Collection<InternationalIndexData> indexData) {
        // Copying into a fresh list leaves the caller's collection untouched and gives listeners a
        // new list instance on every set.
        final List<InternationalIndexData> orderedList = new ArrayList<>();

        for (final InternationalIndexData indexDatum : indexData) {
            orderedList.add(indexDatum);
        }
        // Ids are read only here, so rows whose sortOrderId changes later keep their old position
        // until set is called again.
        orderedList.sort(Comparator.comparingInt(indexDatum -> indexDatum.sortOrderIdProperty().get()));

        this.indexData.set(orderedList);
    }

    /**
     * The body is empty, so disposing leaves the last published list in place.
     */
    @Override public void dispose() {
    }
}
