/*
 * Posts a WindowExitRequestEvent naming this action's window on the Guava EventBus whenever the
 * action fires. Exiting is left entirely to the subscribers of that event; if none is registered,
 * Guava wraps the post in a DeadEvent.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.events.WindowExitRequestEvent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class WindowExitAction implements EventHandler<ActionEvent> {

  private final EventBus eventBus;
  private final TradeMaxWindow tradeMaxWindow;

  @Inject
  public WindowExitAction(EventBus eventBus,
                           @Assisted TradeMaxWindow tradeMaxWindow) {
    this.eventBus = eventBus;
    this.tradeMaxWindow = tradeMaxWindow;
  }

  @Override
  public void handle(ActionEvent actionEvent) {
    eventBus.post(new WindowExitRequestEvent(tradeMaxWindow));
  }
}
