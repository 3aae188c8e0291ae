/*
 * Holds one named set of market-mover rankings: a fixed description and four lists of
 * MarketMoverData, for top gainers and top losers by percentage and for most active by volume and
 * by value. The constructor fills each list once, and the getters return those same list instances
 * so that views can bind to them and follow any later edits.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyStringObservable;
import au.com.bravitro.trademax.client.support.listener.WeakFXCollections;

import java.util.List;

import javafx.beans.value.ObservableStringValue;
import javafx.collections.ObservableList;

public class MarketMoverGroup {

    private final ReadOnlyStringObservable description;

    private final ObservableList<MarketMoverData> topGainersByPercentage = WeakFXCollections.observableArrayList();

    private final ObservableList<MarketMoverData> topLosersByPercentage = WeakFXCollections.observableArrayList();

    private final ObservableList<MarketMoverData> topActiveByVolume = WeakFXCollections.observableArrayList();

    private final ObservableList<MarketMoverData> topActiveByValue = WeakFXCollections.observableArrayList();

    public MarketMoverGroup(String description, List<MarketMoverData> gainers, List<MarketMoverData> losers,
            List<MarketMoverData> byVolume, List<MarketMoverData> byValue)
    {
        // The description is wrapped once and never changed here, and descriptionProperty exposes
        // it only as an ObservableStringValue, so callers cannot set it.
        this.description = new ReadOnlyStringObservable(description);
        // setAll copies the elements into this group's own list, so later changes to the caller's
        // list are not seen here.
        this.topGainersByPercentage.setAll(gainers);
        this.topLosersByPercentage.setAll(losers);
        this.topActiveByVolume.setAll(byVolume);
        this.topActiveByValue.setAll(byValue);
    }

    public String getDescription() {
        return description.get();
    }

    public ObservableStringValue descriptionProperty() {
        return description;
    }

    /**
     * Returns the live list, not a copy, so an edit by any caller reaches every listener of this
     * group.
     */
    public ObservableList<MarketMoverData> getTopGainersByPercentage() {
        return topGainersByPercentage;
    }

    public ObservableList<MarketMoverData> getTopLosersByPercentage() {
        return topLosersByPercentage;
    }

    public ObservableList<MarketMoverData> getTopActiveByVolume() {
        return topActiveByVolume;
    }

    public ObservableList<MarketMoverData> getTopActiveByValue() {
        return topActiveByValue;
    }

}
