/*
 * Shows one message in a label inside a Popup and keeps it positioned next to a node. attachTo
 * registers a listener on the node's transform, scene and visibility that calls place, which hides
 * the popup or moves it. detach removes those listeners and hides the popup. One instance follows
 * at most one node at a time.
 */
package au.com.bravitro.trademax.client.support.validation;

import javafx.beans.InvalidationListener;
import javafx.geometry.Bounds;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Window;

/**
 * A small popup holding an error message, kept beside a node on the given side while the node is
 * shown.
 */
public class ErrorInfoPopup {

    private final Side side;
    private final Popup popup = new Popup();
    private final Label label = new Label();
    private Node node;
    private final InvalidationListener follow = observable -> place();

    public ErrorInfoPopup(Side side) {
        this.side = side;
        label.getStyleClass().add("error-info-popup");
        label.setStyle("-fx-background-color: #fff2f2; -fx-border-color: #d04040; -fx-padding: 2 4 2 4;");
        popup.getContent().add(label);
    }

    public void attachTo(Node node, String message) {
        // Detaching first drops the listeners on any previous node, so attaching again to the same
        // node only replaces the message.
        detach();
        this.node = node;
        label.setText(message);
        node.localToSceneTransformProperty().addListener(follow);
        node.sceneProperty().addListener(follow);
        node.visibleProperty().addListener(follow);
        place();
    }

    public void detach() {
        if (node != null) {
            node.localToSceneTransformProperty().removeListener(follow);
            node.sceneProperty().removeListener(follow);
            node.visibleProperty().removeListener(follow);
            node = null;
        }
        popup.hide();
    }

    private void place() {
        Window window = node == null || node.getScene() == null ? null : node.getScene().getWindow();
        // Hides the popup when the node has no scene, its window is not showing or the node is
        // hidden. A node made visible again fires the listener and is placed again.
        if (window == null || !window.isShowing() || !node.isVisible()) {
            popup.hide();
            return;
        }
        Bounds bounds = node.localToScreen(node.getBoundsInLocal());
        if (bounds == null) {
            return;
        }
        double width = label.prefWidth(-1);
        double height = label.prefHeight(-1);
        double x;
        double y;
        // Offsets leave a 4 pixel gap, or 2 below the node. For a node spanning x 100 to 200 and a
        // label 80 wide, LEFT puts x at 16. RIGHT, the default for any side not listed, puts x at
        // 204.
        switch (side) {
            case LEFT:
                x = bounds.getMinX() - width - 4;
                y = bounds.getMinY();
                break;
            case TOP:
                x = bounds.getMinX();
                y = bounds.getMinY() - height - 4;
                break;
            case BOTTOM:
                x = bounds.getMinX();
                y = bounds.getMaxY() + 2;
                break;
            default:
                x = bounds.getMaxX() + 4;
                y = bounds.getMinY();
                break;
        }
        if (popup.isShowing()) {
            popup.setX(x);
            popup.setY(y);
        } else {
            popup.show(window, x, y);
        }
    }
}
