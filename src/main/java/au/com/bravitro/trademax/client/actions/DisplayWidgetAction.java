/*
 * Shows one fixed widget type in the current desktop's active area of a window when a menu item or
 * button fires. The widget type maps to a widget through WidgetTypeMapper at the moment of the
 * event.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.WidgetTypeMapper;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class DisplayWidgetAction implements EventHandler<ActionEvent> {
    private final TradeMaxWindow tradeMaxWindow;
    private final WidgetType widgetType;
    /**
     * Injected; the mapping from type to widget happens when the action fires, not when it is
     * built.
     */
    private final WidgetTypeMapper widgetTypeMapper;

    @Inject
    public DisplayWidgetAction(@Assisted TradeMaxWindow tradeMaxWindow,
                               @Assisted WidgetType widgetType,
                               WidgetTypeMapper widgetTypeMapper) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.widgetType = widgetType;
        this.widgetTypeMapper = widgetTypeMapper;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        // The current desktop is looked up on every event, so the widget appears on whichever
        // desktop is current at that moment, not on the one current at creation.
        tradeMaxWindow.getCurrentDesktop().displayWidgetInActive(widgetTypeMapper.getWidget(widgetType));
    }
}
