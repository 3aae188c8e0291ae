/*
 * Produces a new Price snapshot of an order's price, pending price and pending price update
 * whenever any of those three properties changes. The last two Price arguments are always null,
 * and dispose unbinds the same three properties.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.cell.OrderPriceCellFactory;

import javafx.beans.binding.ObjectBinding;

public class OrderPriceBinding extends ObjectBinding<OrderPriceCellFactory.Price> {

    private final Order order;
    
    public OrderPriceBinding(final Order order) {
        this.order = order;
        bind(order.priceProperty(), order.pendingPriceProperty(), order.pendingPriceUpdateProperty());
    }

    @Override
    public void dispose() {
        unbind(order.priceProperty(), order.pendingPriceProperty(), order.pendingPriceUpdateProperty());
    }
    
    @Override
    protected OrderPriceCellFactory.Price computeValue() {
        // Each recomputation builds a new Price instead of changing an old one, so every
        // invalidation yields a distinct object.
        return new OrderPriceCellFactory.Price(
                order.priceProperty().getValue(),
                order.pendingPriceProperty().getValue(),
                order.pendingPriceUpdateProperty().getValue(),
                null,
                null);
    }
}
