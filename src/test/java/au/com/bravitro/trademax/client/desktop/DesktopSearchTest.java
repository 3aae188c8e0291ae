/*
 * Signs in a client and shows its DesktopSearch in a new window next to a default button. It then
 * types a code, waits for the suggestion popup, and picks a row with the arrow keys and Enter.
 * Scene work runs inside onFx calls, which hand the lambda's value back to the test thread. The
 * test thread polls with short sleeps until the window and the suggestions appear.
 */
package au.com.bravitro.trademax.client.desktop;

import static au.com.bravitro.trademax.client.SignedInClient.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The desktop search of the main window, signed in to the stand-in server: its suggestions for a typed code,
 * picked with the keys.
 */
class DesktopSearchTest {

    /**
     * Returns the list inside the first showing popup that has one, or null while none is open, so
     * callers can poll it.
     */
    private static ListView<?> suggestionList() {
        return Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing())
                .flatMap(w -> ((Popup) w).getContent().stream()).filter(n -> n instanceof ListView)
                .map(n -> (ListView<?>) n).findFirst().orElse(null);
    }

    private static void press(final TextField field, final KeyCode key) {
        // Fires a key press with no modifiers straight at the field; character and text are empty,
        // as for a non-character key.
        Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
    }

    @Test
    void listsTheSuggestionsInFullAndEnterPicksTheHighlightedOne() throws Exception {
        final SignedInClient client = SignedInClient.signIn();
        try {
            final CompletableFuture<InstrumentCode> picked = new CompletableFuture<>();
            final AtomicBoolean defaultButtonPressed = new AtomicBoolean();
            final Stage stage = onFx(() -> {
                final DesktopSearch search = client.injector.getInstance(DesktopSearch.class);
                // picked completes with the newly selected code, which ends the wait below.
                search.onSelect((observable, oldCode, code) -> picked.complete(code));
                final Button defaultButton = new Button("Submit");
                // A default button would react to an Enter the search leaves unconsumed; the last
                // assertion relies on this.
                defaultButton.setDefaultButton(true);
                defaultButton.setOnAction(event -> defaultButtonPressed.set(true));
                final Stage window = new Stage();
                window.setScene(new Scene(new VBox(search, defaultButton), 120, 80));
                window.show();
                return window;
            });
            final TextField field = onFx(() -> (TextField) stage.getScene().lookup(".text-field"));
            // Waits up to 100 times 50 ms, about five seconds, for the window to take focus so
            // requestFocus below reaches the field.
            for (int i = 0; i < 100 && !onFx(stage::isFocused); i++)
                Thread.sleep(50);
            onFx(() -> {
                field.requestFocus();
                field.setText("BHPK");
                return null;
            });
            ListView<?> list = null;
            // Polls up to about five seconds until the popup shows at least three suggestions.
            for (int i = 0; i < 100 && (list == null || list.getItems().size() < 3); i++) {
                Thread.sleep(50);
                list = onFx(DesktopSearchTest::suggestionList);
            }
            final ListView<?> suggestions = list;
            // The three BHPK options, each row in full: no scroll bar across or down the list.
            assertEquals(3, suggestions.getItems().size());
            // A visible scroll bar in the list's skin would mean some row does not fit.
            assertTrue(onFx(() -> suggestions.lookupAll(".scroll-bar").stream().noneMatch(bar -> bar.isVisible())), "scrolled");

            onFx(() -> {
                // Two DOWN presses move the highlight, then Enter picks the highlighted row.
                press(field, KeyCode.DOWN);
                press(field, KeyCode.DOWN);
                press(field, KeyCode.ENTER);
                return null;
            });
            // The picked code carries the instrument id of the highlighted row.
            assertEquals(1102, picked.get(10, TimeUnit.SECONDS).getInstrumentId().getId());
            // Enter that picks a suggestion must be consumed by the search, so the default
            // button's handler never runs.
            assertFalse(defaultButtonPressed.get(), "the Enter that picked also pressed the default button");
            onFx(() -> {
                stage.close();
                return null;
            });
        } finally {
            // Stopped in finally so a failed assertion still shuts the client down.
            client.stop();
        }
    }
}
