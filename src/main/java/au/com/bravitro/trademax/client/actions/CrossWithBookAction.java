/*
 * Opens the cross-with-book presenter on the window it was created for when its event fires.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.widget.crossings.CrossWithBookPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class CrossWithBookAction implements EventHandler<ActionEvent> {

    private final TradeMaxWindow tradeMaxWindow;
    /**
     * The presenter is fetched lazily on each event, so building the action does not build a
     * presenter.
     */
    private final Provider<CrossWithBookPresenter> presenterProvider;

    @Inject
    public CrossWithBookAction(@Assisted TradeMaxWindow tradeMaxWindow,
                              Provider<CrossWithBookPresenter> presenterProvider) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        // The event itself is ignored; the result depends only on the stored window.
        presenterProvider.get().start(tradeMaxWindow);
    }
}
