/*
 * Static helpers for JavaFX layout: grid alignment, pinning a control or region to one width while
 * adding style classes, wrapping nodes in a fixed-width HBox, and making styled labels. The
 * private constructor keeps the class from being instantiated.
 */
package au.com.bravitro.trademax.client.widget.orders.operworking.support;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public final class WidgetLayoutSupport {
    private WidgetLayoutSupport() {
    }

    public static void gridPaneAlign(final Node x,
                                     final HPos horiz, final VPos vert) {
        GridPane.setHalignment(x, horiz);
        GridPane.setValignment(x, vert);
    }

    /**
     * Setting min, max and preferred width to the same value stops the layout from growing or
     * shrinking the node; a null width leaves sizing untouched and only adds styles.
     */
    public static <T extends Control> T fixWidth(final Control node, final Integer width,
                                                      final String... styles) {
        if (width != null) {
            node.setMinWidth(width);
            node.setMaxWidth(width);
            node.setPrefWidth(width);
        }
        for (final String style : styles) {
            node.getStyleClass().add(style);
        }
        // Unchecked cast: if the caller expects a type other than the node's real class, the
        // ClassCastException appears where the result is assigned, not here.
        return (T) node;
    }

    public static <T extends Region> T fixWidth(final Region region, final Integer width,
                                                      final String... styles) {
        if (width != null) {
            region.setMinWidth(width);
            region.setMaxWidth(width);
            region.setPrefWidth(width);
        }
        for (final String style : styles) {
            region.getStyleClass().add(style);
        }
        return (T) region;
    }

    public static HBox wrapInHBoxWithSize(final Integer size, final Node... nodes) {
        // The 3 is the spacing between children.
        final HBox hbox = new HBox(3);
        hbox.getChildren().addAll(nodes);
        // This resolves to the Region overload because HBox is a Region but not a Control; a null
        // size leaves the box at its natural width.
        return fixWidth(hbox, size);
    }

    public static Label labelWithStyle(final String... styles) {
        final Label label = new Label();
        for (final String style : styles) {
            // Each style is a single string, so this adds one class per loop pass.
            label.getStyleClass().addAll(style);
        }
        return label;
    }
}
