/*
 * Opens the application's log directory through the desktop integration whenever the action fires.
 * The directory is bound under the name "tradeMaxLogDirectory" and injected once at construction,
 * so every event shows the same File and the action keeps no other state.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.support.DesktopIntegration;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Shows the log files.
 */
public class ShowLogFilesAction implements EventHandler<ActionEvent> {

  private final DesktopIntegration desktopIntegration;
  private final File tradeMaxLogDirectory;

  @Inject
  public ShowLogFilesAction(DesktopIntegration desktopIntegration,
                            @Named("tradeMaxLogDirectory") File tradeMaxLogDirectory) {
    this.desktopIntegration = desktopIntegration;
    this.tradeMaxLogDirectory = tradeMaxLogDirectory;
  }

  @Override
  public void handle(ActionEvent event) {
    desktopIntegration.show(tradeMaxLogDirectory);
  }
}
