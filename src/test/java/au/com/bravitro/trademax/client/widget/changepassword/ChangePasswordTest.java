/*
 * Drives the change-password dialog of a signed-in client from end to end. The presenter comes
 * from the client's injector, and the test's own callback completes a future when the change
 * succeeds. The test checks that each of the three password inputs is a masked PasswordField
 * headed by its caption label. It then fills them, fires a key release so the change button can
 * enable, presses the button and waits for the callback. Every scene read or change runs through
 * onFx on the JavaFX thread; the test thread only polls, sleeps and waits.
 */
package au.com.bravitro.trademax.client.widget.changepassword;

import static au.com.bravitro.trademax.client.SignedInClient.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.SignedInClient;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

/**
 * The change-password dialog of the main menu, signed in to the stand-in server as demo.
 */
class ChangePasswordTest {

    @Test
    void changesThePasswordInCaptionedMaskedFields() throws Exception {
        final SignedInClient client = SignedInClient.signIn();
        try {
            final CompletableFuture<Void> changed = new CompletableFuture<>();
            final Scene scene = onFx(() -> {
                final ChangePasswordPresenter presenter = client.injector.getInstance(ChangePasswordPresenter.class);
                // The future completes only through this callback, so if the change never succeeds
                // the wait at the end fails with a timeout instead of hanging.
                presenter.setOnSuccess(() -> changed.complete(null));
                presenter.start();
                return presenter.getDialogStage().getScene();
            });
            final List<String> captions = onFx(() -> List.of("#currentPasswordTextField", "#newPasswordTextField", "#confirmPasswordTextField")
                    .stream().map(id -> {
                        final Node field = scene.lookup(id);
                        assertTrue(field instanceof PasswordField, id + " shows the password");
                        final List<Node> siblings = field.getParent().getChildrenUnmodifiable();
                        // The caption is taken as the sibling just before the field in its parent.
                        // If a field is the first child, or the node before it is not a Label,
                        // this throws instead of returning a wrong caption.
                        return ((Label) siblings.get(siblings.indexOf(field) - 1)).getText();
                    }).toList());
            assertEquals(List.of("Current password", "New password", "Confirm new password"), captions);

            final TextField newPassword = (TextField) scene.lookup("#newPasswordTextField");
            onFx(() -> {
                ((TextField) scene.lookup("#currentPasswordTextField")).setText("demo1234");
                newPassword.setText("Abc9#demoPass");
                ((TextField) scene.lookup("#confirmPasswordTextField")).setText("Abc9#demoPass");
                // The strength check runs once the typing stops.
                Event.fireEvent(newPassword, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.S, false, false, false, false));
                return null;
            });
            final Button change = (Button) scene.lookup("#changeButton");
            // Polls for up to 100 × 50 ms, about 5 seconds, reading the disabled state on the
            // JavaFX thread each time. A button still disabled after that ignores fire(), so the
            // test then fails on the future's timeout.
            for (int i = 0; i < 100 && onFx(change::isDisabled); i++)
                Thread.sleep(50);
            onFx(() -> {
                change.fire();
                return null;
            });
            changed.get(10, TimeUnit.SECONDS);
        } finally {
            // In a finally block so that a failed assertion still stops the client.
            client.stop();
        }
    }
}
