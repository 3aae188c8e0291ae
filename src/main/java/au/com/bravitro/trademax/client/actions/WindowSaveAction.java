/*
 * Requests that the window be saved by posting a WindowSaveRequestEvent with the window supplied
 * through assisted injection. The saving itself happens in whichever EventBus subscribers handle
 * that event; this handler only publishes it.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.events.WindowSaveRequestEvent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class WindowSaveAction implements EventHandler<ActionEvent> {

  private final EventBus eventBus;
  private final TradeMaxWindow tradeMaxWindow;

  @Inject
  public WindowSaveAction(EventBus eventBus,
                        @Assisted TradeMaxWindow tradeMaxWindow) {
    this.eventBus = eventBus;
    this.tradeMaxWindow = tradeMaxWindow;
  }

  @Override
  public void handle(ActionEvent actionEvent) {
    eventBus.post(new WindowSaveRequestEvent(tradeMaxWindow));
  }
}
