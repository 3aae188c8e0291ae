package au.com.bravitro.trademax.client.events;

/**
 * Progress event for use with the Guava EventBus.
 */
public class HideProgressEvent {
}
