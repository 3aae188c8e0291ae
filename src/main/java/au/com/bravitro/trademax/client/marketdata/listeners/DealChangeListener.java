/*
 * Fills in order cross-references on deal rows as they are added to an observed JavaFX list,
 * handing each added DealData to a DealDataXRefConsumer.
 */
package au.com.bravitro.trademax.client.marketdata.listeners;

import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.orders.XRefLookup;

import javafx.collections.ListChangeListener;

public class DealChangeListener  implements ListChangeListener<DealData> {

    private final DealDataXRefConsumer dealDataXRefConsumer;

    public DealChangeListener(final XRefLookup xRefLookup) {
        dealDataXRefConsumer = new DealDataXRefConsumer(xRefLookup);
    }

    public DealChangeListener(final DealDataXRefConsumer dealDataXRefConsumer) {
        this.dealDataXRefConsumer = dealDataXRefConsumer;
    }

    @Override
    public void onChanged(Change<? extends DealData> change) {
        // Each next() moves to one sub-change; removals and permutations have an empty added
        // sub-list, so only newly added rows are processed.
        while (change.next()) {
            change.getAddedSubList().forEach(dealDataXRefConsumer);
        }
    }

}
