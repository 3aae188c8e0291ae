/*
 * Opens the alerts presenter on the window it was created for whenever its event fires.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.widget.alerts.AlertsPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class AlertsAction implements EventHandler<ActionEvent> {

    private final TradeMaxWindow tradeMaxWindow;
    /**
     * The presenter is requested on each event, not at construction, so creating the action does
     * not build an AlertsPresenter.
     */
    private final Provider<AlertsPresenter> presenterProvider;

    @Inject
    public AlertsAction(@Assisted TradeMaxWindow tradeMaxWindow,
                        Provider<AlertsPresenter> presenterProvider) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        // Whether each call returns a new presenter depends on how AlertsPresenter is bound in the
        // injector.
        presenterProvider.get().start(tradeMaxWindow);
    }
}
