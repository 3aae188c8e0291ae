/*
 * Carries the start and end axis values of a zoom-in. Every instance uses the single ZOOM_IN_EVENT
 * type, under which handlers can be registered.
 */
package au.com.bravitro.trademax.client.widget.charts;

import javafx.event.Event;
import javafx.event.EventType;

public class AxisZoomInEvent<X> extends Event {
	public static final EventType<AxisZoomInEvent> ZOOM_IN_EVENT = new EventType<AxisZoomInEvent>("AxisZoomInEvent");

	private final X startValue;
	private final X endValue;

	public AxisZoomInEvent(X startValue, X endValue) {
		super(ZOOM_IN_EVENT);
		this.startValue = startValue;
		this.endValue = endValue;
	}

	public X getStartValue() {
		return startValue;
	}

	public X getEndValue() {
		return endValue;
	}

}
