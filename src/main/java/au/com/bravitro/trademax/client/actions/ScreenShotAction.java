/*
 * Menu or key action that captures the node currently active on the window's desktop. The window
 * comes from assisted injection, so each action instance is tied to one window, while the
 * ScreenshotGenerator is supplied by the injector.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.support.ScreenshotGenerator;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

/**
 * Action for taking screenshots of the current node and saving them to a file.
 *
 */
public class ScreenShotAction implements EventHandler<ActionEvent> {

  private final ScreenshotGenerator screenshotGenerator;
  private final TradeMaxWindow tradeMaxWindow;

  @Inject
  public ScreenShotAction(@Assisted TradeMaxWindow tradeMaxWindow,
                          ScreenshotGenerator screenshotGenerator) {
    this.tradeMaxWindow = tradeMaxWindow;
    this.screenshotGenerator = screenshotGenerator;
  }

  @Override
  public void handle(ActionEvent actionEvent) {
    Node activeNode = tradeMaxWindow.getCurrentDesktop().getActiveNode();
    // With no active node the event is ignored and nothing is generated.
    if (activeNode != null){
      screenshotGenerator.saveScreenshot(activeNode);
    }
  }
}
