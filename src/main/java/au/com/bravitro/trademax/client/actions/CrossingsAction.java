/*
 * Opens the crossings presenter on the window given at creation whenever its event fires.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.widget.crossings.CrossingsPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class CrossingsAction implements EventHandler<ActionEvent> {

    private final TradeMaxWindow tradeMaxWindow;
    /**
     * The presenter is resolved on each handle call, not when the action is built.
     */
    private final Provider<CrossingsPresenter> presenterProvider;

    @Inject
    public CrossingsAction(@Assisted TradeMaxWindow tradeMaxWindow,
                                 Provider<CrossingsPresenter> presenterProvider) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        // The event argument is not read; each firing starts the presenter with the stored window.
        presenterProvider.get().start(tradeMaxWindow);
    }
}
