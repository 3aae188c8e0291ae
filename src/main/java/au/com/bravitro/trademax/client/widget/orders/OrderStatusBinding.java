/*
 * Exposes an order as an observable value that is invalidated whenever its status, completion,
 * style or claimant id changes.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.orders.Order;

import javafx.beans.binding.ObjectBinding;

public class OrderStatusBinding extends ObjectBinding<Order> {

    private final Order order;

    public OrderStatusBinding(Order order) {
        this.order = order;
        bind(
                order.orderStatusTypeProperty(),
                order.orderCompletionTypeProperty(),
                order.orderStyleTypeProperty(),
                order.claimedByUserIdProperty()
        );
    }

    /**
     * Unbinds the same four properties bound in the constructor, so later changes stop
     * invalidating this binding.
     */
    @Override
    public void dispose() {
        unbind(
                order.orderStatusTypeProperty(),
                order.orderCompletionTypeProperty(),
                order.orderStyleTypeProperty(),
                order.claimedByUserIdProperty()
        );
    }

    /**
     * Returns the same order every time, so dependents see updates as invalidations rather than as
     * a new value.
     */
    @Override
    protected Order computeValue() {
        return order;
    }
}
