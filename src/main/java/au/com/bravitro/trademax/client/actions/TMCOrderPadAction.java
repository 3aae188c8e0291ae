/*
 * Opens the TMC order pad for the window this action was created with. Each event asks the
 * provider for a presenter and starts it against that window, so the presenter is obtained at the
 * moment the action fires rather than when the action is built.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class TMCOrderPadAction implements EventHandler<ActionEvent> {

  private final TradeMaxWindow tradeMaxWindow;
  private final Provider<TMCOrderPadPresenter> presenterProvider;

  @Inject
  public TMCOrderPadAction(@Assisted TradeMaxWindow tradeMaxWindow,
                     Provider<TMCOrderPadPresenter> presenterProvider) {
    this.tradeMaxWindow = tradeMaxWindow;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void handle(ActionEvent actionEvent) {
    presenterProvider.get().start(tradeMaxWindow);
  }
}
