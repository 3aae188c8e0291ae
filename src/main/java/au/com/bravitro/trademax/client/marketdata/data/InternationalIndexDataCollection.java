package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.support.Disposable;

import java.util.ArrayList;
import java.util.Collection;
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
     * Puts each row at its sortOrderId with List.add(index, element). Each id must be no larger
     * than the list's current size when its row is added, for example 0, 1, 2 in that order. A
     * first id of 1 on the empty list throws IndexOutOfBoundsException, and a repeated id pushes
     * the later rows one place right.
     */
    public void set(final Collection<InternationalIndexData> indexData) {
        final List<InternationalIndexData> orderedList = new ArrayList<>();

        for (final InternationalIndexData indexDatum : indexData) {
            orderedList.add(indexDatum.sortOrderIdProperty().get(), indexDatum);
        }

        this.indexData.set(orderedList);
    }

    @Override public void dispose() {
    }
}
