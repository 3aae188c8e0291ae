/*
 * Holds one order id; the unclaimed-orders presenter posts it on the event bus after claiming that
 * order.
 */
package au.com.bravitro.trademax.client.widget.orders.operworking.support;

public class SelectClaimedOrderEvent {

    private final Integer orderId;

    public SelectClaimedOrderEvent(Integer orderId) {
        this.orderId = orderId;
    }

    public Integer getOrderId() {
        return orderId;
    }
}
