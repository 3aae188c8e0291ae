/*
 * Carries one id string, fixed at construction, naming the alert this event refers to.
 */
package au.com.bravitro.trademax.client.events;

public class CancelAlertEvent {

    private final String eventID;

    public CancelAlertEvent(String eventID) {
        this.eventID = eventID;
    }

    public String getEventID() {
        return eventID;
    }

}
