/*
 * Defines a single getNode method returning a JavaFX Node.
 */
package au.com.bravitro.trademax.client.widget.charts;

import javafx.scene.Node;

public interface HighlightExtraData {
    public Node getNode();
}
