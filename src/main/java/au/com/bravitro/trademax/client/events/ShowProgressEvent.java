/*
 * Event with no fields; receiving an instance of this class is the whole message.
 */
package au.com.bravitro.trademax.client.events;

public class ShowProgressEvent {
}
