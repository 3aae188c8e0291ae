package au.com.bravitro.trademax.client.support.validation;

import java.util.Collections;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Side;
import javafx.scene.Node;

/**
 * An error that code finds itself and shows at one node, styled and with its message beside the
 * node; it goes away when the watched value changes or when cleared.
 */
public class AdHocErrorVisualizer {

    private final Node node;
    private final CssErrorVisualizer css = new CssErrorVisualizer();
    private final ErrorInfoPopupVisualizer popup;
    private final ObservableValue<?> watched;
    private final InvalidationListener clearOnChange = observable -> clear();
    private boolean error;

    public AdHocErrorVisualizer(Node node, ObservableValue<?> watched, Side side) {
        this.node = node;
        this.watched = watched;
        this.popup = new ErrorInfoPopupVisualizer(side);
        watched.addListener(clearOnChange);
    }

    public void showError(String message) {
        error = true;
        css.showErrors(node, Collections.singletonList(message));
        popup.showErrors(node, Collections.singletonList(message));
    }

    public void clear() {
        error = false;
        css.clearErrors(node);
        popup.clearErrors(node);
    }

    /** Clears the error and stops watching the value. */
    public void unbind() {
        watched.removeListener(clearOnChange);
        clear();
    }

    public boolean isError() {
        return error;
    }
}
