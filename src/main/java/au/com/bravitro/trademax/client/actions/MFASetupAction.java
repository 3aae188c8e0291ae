/*
 * Starts multi-factor authentication setup on the window given at creation, using a presenter
 * taken from a provider each time the event fires.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.widget.mfa.MFASetupPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class MFASetupAction implements EventHandler<ActionEvent> {

    private final TradeMaxWindow tradeMaxWindow;
    /**
     * The presenter is resolved lazily, on each event, rather than when the action is built.
     */
    private final Provider<MFASetupPresenter> presenterProvider;

    @Inject
    public MFASetupAction(@Assisted TradeMaxWindow tradeMaxWindow,
                          Provider<MFASetupPresenter> presenterProvider) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void handle(ActionEvent event) {
        MFASetupPresenter mfaSetupPresenter = presenterProvider.get();
        // This action calls startMfa, not the start method used by the other presenters in this
        // package.
        mfaSetupPresenter.startMfa(tradeMaxWindow);
    }

}
