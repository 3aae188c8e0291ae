/*
 * Highlight data that builds a Label with the given text, styled with the chart-data-label class
 * plus its own class.
 */
package au.com.bravitro.trademax.client.widget.charts;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;

public class SimpleHighlightExtraData implements HighlightExtraData {
    private final String labelText;
    private final String styleClass;

    public SimpleHighlightExtraData(String labelText, String styleClass) {
        this.labelText = labelText;
        this.styleClass = styleClass;
    }

    @Override
    public Node getNode() {
        // A new Label is made on every call, so each caller gets its own node.
        Label label = LabelBuilder.create().text(labelText).build();
        label.getStyleClass().addAll("chart-data-label", styleClass);
        return label;
    }
}
