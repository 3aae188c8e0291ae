/*
 * Holds a list of order legs and a parent node, both fixed at construction, with a consumed flag
 * that isConsumed reports.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.orders.OrderLeg;

import java.util.List;

import javafx.scene.Node;

public class AddOrderLegsToTMCOrderPadEvent {

    private final List<OrderLeg> orderLegs;
    private final Node parent;
    /**
     * The constructor sets this to FALSE, so isConsumed returns false rather than null for a new
     * event.
     */
    private Boolean consumed;

    public AddOrderLegsToTMCOrderPadEvent(List<OrderLeg> orderLegs, Node parent) {
        this.orderLegs = orderLegs;
        this.parent = parent;
        consumed = Boolean.FALSE;
    }

    /**
     * Returns the same list instance given to the constructor.
     */
    public List<OrderLeg> getOrderLegs() {
        return orderLegs;
    }

    public Node getParent() {
        return parent;
    }

    public Boolean isConsumed() {
        return consumed;
    }

    public void consume() {
    }

}
