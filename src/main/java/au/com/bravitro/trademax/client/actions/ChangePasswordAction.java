/*
 * Opens the change-password presenter on the given window and shows a confirmation message box
 * after a successful change. A success callback is registered on the presenter first, and the
 * presenter is started after that.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.widget.changepassword.ChangePasswordPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class ChangePasswordAction implements EventHandler<ActionEvent> {
    private final TradeMaxWindow tradeMaxWindow;
    private final Provider<ChangePasswordPresenter> presenterProvider;

    @Inject
    public ChangePasswordAction(
            @Assisted TradeMaxWindow tradeMaxWindow, Provider<ChangePasswordPresenter> presenterProvider) {
        this.tradeMaxWindow = tradeMaxWindow;
        this.presenterProvider = presenterProvider;

    }

    @Override
    public void handle(ActionEvent actionEvent) {
        ChangePasswordPresenter presenter = presenterProvider.get();
        // The callback is set before start so that it is already in place when the presenter runs;
        // it captures the window so that the message box belongs to the same window.
        presenter.setOnSuccess(() -> {
            new MessageBox().showMessage(tradeMaxWindow, "Change password",
                    "Password has been changed successfully.");
        });
        presenter.start(tradeMaxWindow);
    }
}
