package au.com.bravitro.trademax.client.support;

import javafx.application.Platform;
import javafx.scene.control.TextInputControl;

/**
 * Focus helpers for text fields.
 */
public final class FocusUtil {

    private FocusUtil() {
    }

    /**
     * Focuses the field and selects its text, once the current layout pass is done (a field that
     * is not yet showing cannot take the focus).
     */
    public static void requestFocusAndSelectAll(final TextInputControl field) {
        Platform.runLater(() -> {
            field.requestFocus();
            field.selectAll();
        });
    }
}
