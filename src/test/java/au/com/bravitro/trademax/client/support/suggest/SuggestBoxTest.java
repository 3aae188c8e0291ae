package au.com.bravitro.trademax.client.support.suggest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import au.com.bravitro.trademax.client.orders.Order.SideType;
import au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component.CurrencyCodeSearch;
import au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component.SideSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A suggest box on a text field, searching the first commit's currency codes.
 */
class SuggestBoxTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // another test started it
        }
        // Closing the test's window must not end the toolkit for the tests after it.
        Platform.setImplicitExit(false);
    }

    private static <T> T onFxThread(Callable<T> task) throws Exception {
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

    /** The suggestion texts the open popup lists; empty when no popup is showing. */
    private static List<String> offered() {
        List<String> texts = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window instanceof Popup && window.isShowing()) {
                for (javafx.scene.Node node : ((Popup) window).getContent()) {
                    if (node instanceof ListView) {
                        for (Object item : ((ListView<?>) node).getItems()) {
                            texts.add(((Suggestion<?>) item).getSuggestionText());
                        }
                    }
                }
            }
        }
        return texts;
    }

    /** A shown window of the fields that has the focus, as the user types in one. */
    private static Stage focusedWindow(TextField... fields) throws Exception {
        Stage stage = onFxThread(() -> {
            Stage window = new Stage();
            window.setScene(new Scene(new VBox(fields), 300, 100));
            window.show();
            return window;
        });
        for (int i = 0; i < 100 && !onFxThread(stage::isFocused); i++) {
            Thread.sleep(50);
        }
        return stage;
    }

    private static void pressEnter(TextField field) {
        Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
    }

    @Test
    void typedPrefixIsOfferedMatchesAndEmptyTextNothing() throws Exception {
        TextField field = new TextField();
        TextField other = new TextField();
        Stage stage = focusedWindow(field, other);
        onFxThread(() -> {
            @SuppressWarnings("unchecked")
            SuggestBox<String> box = new SuggestBoxBuilder<String>(field)
                    .search("Currency", new CurrencyCodeSearch(Arrays.asList("AUD", "USD", "AUX")), 10)
                    .visibleSuggestions(5).minimumNumberOfCharacters(1)
                    .popupSuggestionsDisplay().buildDisplay().build();

            // A text that the code sets while the user is in another field is offered nothing.
            other.requestFocus();
            field.setText("au");
            assertEquals(new ArrayList<String>(), offered());

            field.requestFocus();
            field.setText("a");
            field.appendText("u");
            assertEquals(Arrays.asList("AUD", "AUX"), offered());
            assertNull(box.getSelectedObject());

            // Enter picks the first offer: its text goes into the field, its object is selected.
            pressEnter(field);
            assertEquals("AUD", field.getText());
            assertEquals("AUD", box.getSelectedObject());
            assertFalse(offered().contains("USD"));

            // Typing again drops the selection; an empty field is offered nothing.
            field.setText("");
            assertNull(box.getSelectedObject());
            assertEquals(new ArrayList<String>(), offered());
            stage.close();
            return null;
        });
    }

    /** The direct market order pad's side, whose search reads a lower-case first letter. */
    @Test
    void textTypedInCapitalsIsSearchedInLowerCaseAndStaysAsTyped() throws Exception {
        TextField field = new TextField();
        Stage stage = focusedWindow(field);
        onFxThread(() -> {
            SuggestBox<SideType> box = new SuggestBoxBuilder<SideType>(field).search("Side", new SideSearch(), 2)
                    .minimumNumberOfCharacters(1).build();
            field.requestFocus();
            field.setText("Sel");
            assertEquals(Arrays.asList("Sell"), offered());
            assertEquals("Sel", field.getText());
            pressEnter(field);
            assertEquals(SideType.SELL, box.getSelectedObject());

            // Leaving the field with text that nothing was picked for selects its exact match.
            field.setText("B");
            field.getParent().requestFocus();
            assertEquals(SideType.BUY, box.getSelectedObject());
            assertEquals("B", field.getText());
            stage.close();
            return null;
        });
    }
}
