/*
 * Keeps one popup per node, created on the first error and reused while errors persist, with the
 * messages joined by line breaks. Clearing detaches the popup and forgets it, so the next error
 * builds a new one.
 */
package au.com.bravitro.trademax.client.support.validation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Side;
import javafx.scene.Node;

/**
 * Shows a node's error messages, one a line, in an {@link ErrorInfoPopup} on the given side.
 */
public class ErrorInfoPopupVisualizer extends ErrorVisualizer {

    private final Side side;
    private final Map<Node, ErrorInfoPopup> popups = new HashMap<>();

    public ErrorInfoPopupVisualizer(Side side) {
        this.side = side;
    }

    @Override
    protected void showErrors(Node node, List<String> messages) {
        popups.computeIfAbsent(node, key -> new ErrorInfoPopup(side)).attachTo(node, String.join("\n", messages));
    }

    @Override
    protected void clearErrors(Node node) {
        ErrorInfoPopup popup = popups.remove(node);
        if (popup != null) {
            popup.detach();
        }
    }
}
