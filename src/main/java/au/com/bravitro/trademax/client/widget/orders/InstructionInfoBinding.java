/*
 * A binding whose value is always the same Order, invalidated whenever the order's current
 * instruction ID or version changes, so anything bound to it refreshes on either change.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.orders.Order;

import javafx.beans.binding.ObjectBinding;

public class InstructionInfoBinding extends ObjectBinding<Order> {

    private final Order order;

    public InstructionInfoBinding(final Order order) {
        this.order = order;
        bind(order.currentInstructionIdProperty(), order.currentInstructionVersionProperty());
    }

    @Override
    protected Order computeValue() {
        return order;
    }
}
