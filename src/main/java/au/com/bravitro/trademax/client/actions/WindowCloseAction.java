/*
 * Turns a close command into a WindowCloseRequestEvent for the window given by assisted injection
 * and posts it on the shared Guava EventBus. The action does no closing itself; whatever
 * subscribes to that event type decides what happens.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.events.WindowCloseRequestEvent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class WindowCloseAction implements EventHandler<ActionEvent> {

  private final EventBus eventBus;
  private final TradeMaxWindow tradeMaxWindow;

  @Inject
  public WindowCloseAction(EventBus eventBus,
                           @Assisted TradeMaxWindow tradeMaxWindow) {
    this.eventBus = eventBus;
    this.tradeMaxWindow = tradeMaxWindow;
  }

  @Override
  public void handle(ActionEvent actionEvent) {
    eventBus.post(new WindowCloseRequestEvent(tradeMaxWindow));
  }
}
