/*
 * Does the same as DisplayWidgetAction, showing a fixed widget type in the current desktop's
 * active area. It handles InputEvent, so it can be attached to mouse or key events rather than to
 * menu actions. The widget is resolved through WidgetTypeMapper on each event.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.WidgetTypeMapper;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.event.EventHandler;
import javafx.scene.input.InputEvent;

/**
 * Handling InputEvent instead of ActionEvent is what lets this class serve as a mouse or key
 * handler.
 */
public class DisplayWidgetOnDesktopAction implements EventHandler<InputEvent> {
    private final TradeMaxWindow tradeMaxWindow;
    private final WidgetType widgetType;
    private final WidgetTypeMapper widgetTypeMapper;

    @Inject
    public DisplayWidgetOnDesktopAction(@Assisted TradeMaxWindow tradeMaxWindow,
                               @Assisted WidgetType widgetType,
                               WidgetTypeMapper widgetTypeMapper) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.widgetType = widgetType;
        this.widgetTypeMapper = widgetTypeMapper;
    }

    @Override
    @Span
    public void handle(InputEvent actionEvent) {
        // The desktop and the widget are both resolved on each event; the parameter, despite its
        // name, is an InputEvent and is not read.
        tradeMaxWindow.getCurrentDesktop().displayWidgetInActive(widgetTypeMapper.getWidget(widgetType));
    }
}
