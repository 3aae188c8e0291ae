/*
 * Abstract alert description that also implements Runnable and leaves run to subclasses. Each
 * instance gets a fresh random UUID string as its id at construction. Heading, message and id are
 * fixed, while style and display time stay changeable.
 */
package au.com.bravitro.trademax.client.events;

import java.util.UUID;

public abstract class ShowAlertEvent implements Runnable {

    private final String eventID;
    private final String heading;
    private final String message;
    private String style;
    /**
     * Display time defaults to 20 seconds unless setSecondsToShow is called, and the setter does
     * no range check.
     */
    private int secondsToShow = 20;

    public ShowAlertEvent(String heading, String message) {
        this.heading = heading;
        this.message = message;
        eventID = UUID.randomUUID().toString();
    }

    public ShowAlertEvent(String message) {
        // The heading is null for alerts built with a message only.
        this(null, message);
    }

    public String getMessage() {
        return message;
    }

    public String getHeading() {
        return heading;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setSecondsToShow(int secondsToShow) {
        this.secondsToShow = secondsToShow;
    }

    public int getSecondsToShow() {
        return secondsToShow;
    }

    public String getEventID() {
        return eventID;
    }

}
