/*
 * Watches a JavaFX list of depth lines and gives every added DepthLine its order cross-reference,
 * using a DepthLineXRefConsumer built from the supplied XRefLookup.
 */
package au.com.bravitro.trademax.client.marketdata.listeners;

import au.com.bravitro.trademax.client.marketdata.data.DepthLine;
import au.com.bravitro.trademax.client.orders.XRefLookup;

import javafx.collections.ListChangeListener;

public class DepthChangeHandler implements ListChangeListener<DepthLine> {

    private DepthLineXRefConsumer depthLineXRefConsumer;

    public DepthChangeHandler(final XRefLookup xRefLookup) {
        this.depthLineXRefConsumer = new DepthLineXRefConsumer(xRefLookup);
    }

    @Override
    public void onChanged(Change<? extends DepthLine> change) {
        // Rows that are only removed or reordered have an empty added sub-list and are left alone.
        while (change.next()) {
            change.getAddedSubList().forEach(depthLineXRefConsumer);
        }
    }

}
