/*
 * Highlight data for an OHLC point: it carries open, close, high and low through OhlcExtraValues
 * and supplies a styled label for display.
 */
package au.com.bravitro.trademax.client.widget.charts;

import au.com.bravitro.trademax.client.widget.charts.painters.OhlcExtraValues;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;

class OhlcHighlightExtraData extends OhlcExtraValues implements HighlightExtraData {
    private final String labelText;
    private final String styleClass;
    private Label label;

    public OhlcHighlightExtraData(double open, double close, double high, double low, String labelText, String styleClass) {
        super(open, close, high, low);
        this.labelText = labelText;
        this.styleClass = styleClass;
    }

    @Override
    public Node getNode() {
        // The label is built on the first request and the same instance is returned afterwards, so
        // its style classes are added only once.
        if (label == null) {
            label = LabelBuilder.create().text(labelText).build();
            label.getStyleClass().addAll("chart-data-label", styleClass);
        }
        return label;
    }
}
