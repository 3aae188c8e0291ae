/*
 * Notification text with an optional heading and an optional event id, all fixed at construction;
 * the shorter constructors chain to the three-argument one and fill the missing values with null.
 */
package au.com.bravitro.trademax.client.events;

public class ShowNotificationEvent {

    private final String heading;
    private final String message;
    /**
     * Null when either shorter constructor is used; unlike ShowAlertEvent, no id is generated
     * here.
     */
    private final String eventId;

    public ShowNotificationEvent(String heading, String message, String eventId) {
        this.heading = heading;
        this.message = message;
        this.eventId = eventId;
    }

    public ShowNotificationEvent(String heading, String message) {
        this(heading, message, null);
    }

    public ShowNotificationEvent(String message) {
        this(null, message, null);
    }

    public String getMessage() {
        return message;
    }

    public String getEventId() {
        return eventId;
    }

    public String getHeading() {
        return heading;
    }

}
