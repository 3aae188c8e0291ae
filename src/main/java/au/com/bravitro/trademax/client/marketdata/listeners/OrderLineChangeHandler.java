/*
 * Watches a JavaFX list of order lines and gives every added OrderLine its order cross-reference,
 * using an OrderLineXRefConsumer built from the supplied XRefLookup.
 */
package au.com.bravitro.trademax.client.marketdata.listeners;

import au.com.bravitro.trademax.client.marketdata.data.OrderLine;
import au.com.bravitro.trademax.client.orders.XRefLookup;

import javafx.collections.ListChangeListener;

public class OrderLineChangeHandler implements ListChangeListener<OrderLine> {

    private OrderLineXRefConsumer orderLineXRefConsumer;

    public OrderLineChangeHandler(final XRefLookup xRefLookup) {
        this.orderLineXRefConsumer = new OrderLineXRefConsumer(xRefLookup);
    }

    @Override
    public void onChanged(Change<? extends OrderLine> change) {
        // Rows that are only removed or reordered have an empty added sub-list and are left alone.
        while (change.next()) {
            change.getAddedSubList().forEach(orderLineXRefConsumer);
        }
    }

}
