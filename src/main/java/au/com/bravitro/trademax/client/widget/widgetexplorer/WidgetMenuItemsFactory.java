/*
 * Creates a WidgetItems for a given window; the other arguments are injected.
 */
package au.com.bravitro.trademax.client.widget.widgetexplorer;

import au.com.bravitro.trademax.client.TradeMaxWindow;

public interface WidgetMenuItemsFactory {
   WidgetItems widgetItems(TradeMaxWindow tradeMaxWindow);
}
