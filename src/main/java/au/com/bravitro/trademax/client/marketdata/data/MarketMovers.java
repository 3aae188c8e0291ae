/*
 * Holds the current market-movers snapshot as an observable time and an observable list of groups
 * that views can watch. The two update methods replace each part on its own, and reset clears
 * both, leaving the time null and the list empty.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;

import java.util.Date;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class MarketMovers {

    private final LiteObjectObservable<Date> snapshotTime = new LiteObjectObservable<>();

    private final ObservableList<MarketMoverGroup> groups = FXCollections.observableArrayList();

    public void reset() {
        snapshotTime.set(null);
        groups.clear();
    }

    public ObservableValue<Date> getSnapshotTime() {
        return snapshotTime;
    }

    public ObservableList<MarketMoverGroup> getGroups() {
        return groups;
    }

    public void updateSnapshotTsp(long snapshotTsp) {
        // The timestamp is read as milliseconds since the epoch, as Date(long) requires.
        snapshotTime.set(new Date(snapshotTsp));
    }

    public void updateGroups(List<MarketMoverGroup> list) {
        groups.setAll(list);
    }

}
