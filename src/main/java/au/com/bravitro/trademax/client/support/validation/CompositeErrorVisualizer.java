/*
 * Forwards each show and clear to every child visualizer in the order given. This composite's own
 * mappings decide which nodes get messages, since the base class's show calls these methods with
 * them.
 */
package au.com.bravitro.trademax.client.support.validation;

import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;

/**
 * Shows errors through several visualizers at once, with the mappings given to it.
 */
public class CompositeErrorVisualizer extends ErrorVisualizer {

    private final List<ErrorVisualizer> visualizers;

    public CompositeErrorVisualizer(ErrorVisualizer... visualizers) {
        this.visualizers = Arrays.asList(visualizers);
    }

    @Override
    protected void showErrors(Node node, List<String> messages) {
        for (ErrorVisualizer visualizer : visualizers) {
            visualizer.showErrors(node, messages);
        }
    }

    @Override
    protected void clearErrors(Node node) {
        for (ErrorVisualizer visualizer : visualizers) {
            visualizer.clearErrors(node);
        }
    }
}
