package au.com.bravitro.trademax.client.events;

/**
 * Event published when the desktop changed
 */
public class DesktopChangedEvent {}
