/*
 * Holds an observable list of futures entries. dispose empties the list, and JavaFX notifies the
 * list's listeners of the removal.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.support.Disposable;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class AsxFuturesData implements Disposable {

    private final ObservableList<AsxFutureData> futuresData = FXCollections.observableArrayList();

    @Override
    public void dispose() {
         futuresData.clear();
    }

    public ObservableList<AsxFutureData> getFuturesData() {
        return futuresData;
    }
}
