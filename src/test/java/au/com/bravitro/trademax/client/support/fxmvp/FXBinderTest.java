/*
 * Creates EmailClipboardView instances on the FX thread and checks that FXBinder filled their FXML
 * fields, that a presenter shows the view in a pane or in its own dialog Stage, and that the
 * dialog's Close button closes it. A last test calls FXBinder.createAndBindUi on a plain Object,
 * which has no FXML file, and checks the error it throws. Implicit exit is turned off once, so
 * closing that dialog leaves the toolkit running for later tests.
 */
package au.com.bravitro.trademax.client.support.fxmvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.support.scene.MyScene;
import au.com.bravitro.trademax.client.widget.broker.scan.emailclipboard.EmailClipboardPresenter;
import au.com.bravitro.trademax.client.widget.broker.scan.emailclipboard.EmailClipboardView;

import com.google.common.eventbus.EventBus;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Binds a view to the FXML named after its class, and shows it through a presenter, in a pane or
 * in a dialog.
 */
class FXBinderTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // another test started it
        }
        // Closing the dialog closes the last window, which must not end the toolkit.
        Platform.setImplicitExit(false);
    }

    /**
     * The task's value or throwable is moved to the future, so an assertion failing on the FX
     * thread fails the test here.
     */
    private static <T> T onFxThread(java.util.concurrent.Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void viewGetsItsFxmlFieldsAndIsShownByItsPresenter() throws Exception {
        onFxThread(() -> {
            EmailClipboardView view = new EmailClipboardView(new EventBus());
            // The @FXML field is injected, and the root of the FXML is the view's node.
            assertNotNull(view.emails);
            assertSame(view.emails.getParent(), view.asNode());

            StackPane pane = new StackPane();
            // An anonymous subclass with no body is enough for a plain presenter; starting it with
            // a PaneViewDisplay puts the view's node into the pane as its first child and links
            // the view back to the presenter.
            AbstractFXPresenter<EmailClipboardView> presenter = new AbstractFXPresenter<EmailClipboardView>(view) {
            };
            presenter.start(new PaneViewDisplay(pane));
            assertSame(presenter, view.getPresenter());
            assertSame(view.asNode(), pane.getChildren().get(0));
            return null;
        });
    }

    @Test
    void dialogShowsItsViewUntilTheViewClosesIt() throws Exception {
        onFxThread(() -> {
            EmailClipboardView view = new EmailClipboardView(new EventBus());
            // The scene factory wraps the root in a MyScene with a no-op second argument; the last
            // argument becomes the text of the emails field, as asserted below.
            EmailClipboardPresenter presenter = new EmailClipboardPresenter(view, root -> new MyScene(root, scene -> {
            }), "a@b.example");
            // Given a null Node, start still shows the view, in a dialog stage that getDialogStage
            // returns.
            presenter.start((Node) null);
            Stage stage = presenter.getDialogStage();
            assertTrue(stage.isShowing());
            assertEquals("Email Clipboard", stage.getTitle());
            assertEquals("a@b.example", view.emails.getText());

            // The FXML's Close button calls the view's handler, which asks the presenter to close.
            Button close = (Button) view.asNode().lookupAll(".button").stream()
                    .filter(node -> "Close".equals(((Button) node).getText())).findFirst().get();
            // The button is picked by its text from all .button nodes under the view; fire
            // delivers its action at once on this thread, so the stage is already closed on the
            // next line.
            close.fire();
            assertFalse(stage.isShowing());
            return null;
        });
    }

    @Test
    void ownerWithoutFxmlIsRefused() {
        // Runs off the FX thread, since no scene work happens; the path in the message comes from
        // the class name, java.lang.Object giving java/lang/Object.fxml, followed by the class
        // name itself.
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> FXBinder.createAndBindUi(new Object()));
        assertEquals("No FXML view java/lang/Object.fxml on the classpath for java.lang.Object", error.getMessage());
    }
}
