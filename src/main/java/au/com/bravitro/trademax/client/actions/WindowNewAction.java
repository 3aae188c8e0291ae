/*
 * Requests a new window by posting a WindowNewRequestEvent on the Guava EventBus. The event
 * carries the window this action belongs to, supplied through assisted injection, so subscribers
 * know which window the request came from.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.events.WindowNewRequestEvent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class WindowNewAction implements EventHandler<ActionEvent> {

  private final EventBus eventBus;
  private final TradeMaxWindow tradeMaxWindow;

  @Inject
  public WindowNewAction(EventBus eventBus,
                         @Assisted TradeMaxWindow tradeMaxWindow) {
    this.eventBus = eventBus;
    this.tradeMaxWindow = tradeMaxWindow;
  }

  @Override
  public void handle(ActionEvent actionEvent) {
    eventBus.post(new WindowNewRequestEvent(tradeMaxWindow));
  }
}
