/*
 * Shows online help through the injected OnlineHelp when its event fires; no window is stored.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.OnlineHelp;

import com.google.inject.Inject;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class HelpAction implements EventHandler<ActionEvent> {

    private final OnlineHelp onlineHelp;

    @Inject
    public HelpAction(OnlineHelp onlineHelp) {
        this.onlineHelp = onlineHelp;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        // The result does not depend on the event or on any window.
        onlineHelp.showHelp();
    }
}
