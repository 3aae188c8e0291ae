/*
 * Immutable request to show a widget of a given type and context as a popup, carrying its source,
 * an optional scene starting point and the popup's insets. The shorter constructors fill in
 * 24-pixel insets on every side and no starting point where none is given.
 */
package au.com.bravitro.trademax.client.desktop;

import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

public class ShowWidgetAsPopupEvent {
	private final Object source;
	private final WidgetType widgetType;
	private final WidgetContext widgetContext;
	private final Point2D startingPointScene;
	private final Insets windowInset;
	/**
	 * Widget source with no starting point and default insets.
	 */
	public ShowWidgetAsPopupEvent(Widget source, WidgetType widgetType, WidgetContext widgetContext) {
		this(source, widgetType, widgetContext, null, new Insets(24, 24, 24, 24));
	}
	/**
	 * Desktop or widget source starting at the mouse event's scene position.
	 */
	public ShowWidgetAsPopupEvent(Object source, WidgetType widgetType, WidgetContext widgetContext, MouseEvent startAtMouseEvent) {
		this(source, widgetType, widgetContext, startAtMouseEvent, new Insets(24, 24, 24, 24));
	}
	public ShowWidgetAsPopupEvent(Widget source, WidgetType widgetType, WidgetContext widgetContext, Insets windowInset) {
		this(source, widgetType, widgetContext, null, windowInset);
	}
	/**
	 * The source must be a Widget or a Desktop, or a subclass, else checkArgument throws
	 * IllegalArgumentException; a null source fails in getClass. Only the mouse event's scene
	 * coordinates are kept, not the event.
	 */
	public ShowWidgetAsPopupEvent(Object source, WidgetType widgetType,  WidgetContext widgetContext, MouseEvent startAtMouseEvent, Insets windowInset) {
		Preconditions.checkArgument(Widget.class.isAssignableFrom(source.getClass())
				|| Desktop.class.isAssignableFrom(source.getClass()));
		this.source = source;
		this.widgetType = widgetType;
		this.widgetContext = widgetContext;
		if(startAtMouseEvent != null){
			startingPointScene = new Point2D(startAtMouseEvent.getSceneX(), startAtMouseEvent.getSceneY());
		} else {
			startingPointScene = null;
		}
		this.windowInset = windowInset;
	}
	public Object getSource() {
		return source;
	}
	public WidgetType getWidgetType() {
		return widgetType;
	}
	public WidgetContext getWidgetContext() {
		return widgetContext;
	}
	/**
	 * Null when the event was built without a mouse event.
	 */
	public Point2D getStartingPointScene() {
		return startingPointScene;
	}
	public Insets getWindowInset() {
		return windowInset;
	}
}
