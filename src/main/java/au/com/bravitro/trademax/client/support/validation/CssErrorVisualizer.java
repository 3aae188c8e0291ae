/*
 * Adds the error style class to a node once, however often errors are shown, and clearing removes
 * every occurrence of it.
 */
package au.com.bravitro.trademax.client.support.validation;

import java.util.List;

import javafx.scene.Node;

/**
 * Marks a node in error with the "validation-error" style class.
 */
public class CssErrorVisualizer extends ErrorVisualizer {

    static final String ERROR_STYLE = "validation-error";

    @Override
    protected void showErrors(Node node, List<String> messages) {
        if (!node.getStyleClass().contains(ERROR_STYLE)) {
            node.getStyleClass().add(ERROR_STYLE);
        }
    }

    @Override
    protected void clearErrors(Node node) {
        node.getStyleClass().removeAll(ERROR_STYLE);
    }
}
