/*
 * Carries the new show-unsolicited-orders setting as a boolean, fixed at construction and read
 * through isShowUnsolicitedOrders.
 */
package au.com.bravitro.trademax.client.events;

public class OrderSettingsUpdatedEvent {

    private final boolean showUnsolicitedOrders;

    public OrderSettingsUpdatedEvent(boolean showUnsolicitedOrders) {
        this.showUnsolicitedOrders = showUnsolicitedOrders;
    }

    public boolean isShowUnsolicitedOrders() {
        return showUnsolicitedOrders;
    }
}
