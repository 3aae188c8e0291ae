/*
 * Asks for the window to be reverted to its saved state: each event posts a
 * WindowRevertToSavedRequestEvent carrying this action's window on the Guava EventBus. The action
 * holds no state of its own beyond the two injected references.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.events.WindowRevertToSavedRequestEvent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class WindowRestoreAction implements EventHandler<ActionEvent> {

  private final EventBus eventBus;
  private final TradeMaxWindow tradeMaxWindow;

  @Inject
  public WindowRestoreAction(EventBus eventBus,
                         @Assisted TradeMaxWindow tradeMaxWindow) {
    this.eventBus = eventBus;
    this.tradeMaxWindow = tradeMaxWindow;
  }

  @Override
  public void handle(ActionEvent actionEvent) {
    eventBus.post(new WindowRevertToSavedRequestEvent(tradeMaxWindow));
  }
}
