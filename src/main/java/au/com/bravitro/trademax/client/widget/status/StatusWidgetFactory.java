package au.com.bravitro.trademax.client.widget.status;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.widget.WidgetContextFactory;

/**
 * Assisted-injection factory. The window and context factory come from the caller, and the rest
 * from the injector.
 */
public interface StatusWidgetFactory {

  /**
   * @param tradeMaxWindow       parent window
   * @param widgetContextFactory context factory that we'll inherit
   * @return the status widget
   */
  StatusWidget statusWidget(final TradeMaxWindow tradeMaxWindow, final WidgetContextFactory widgetContextFactory);
}
