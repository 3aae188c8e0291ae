/*
 * Carries a single enable flag, fixed at construction and read back through isEnable.
 */
package au.com.bravitro.trademax.client.events;

public class DowJonesTicketStateEvent {
    private final boolean enable;

    public DowJonesTicketStateEvent(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
