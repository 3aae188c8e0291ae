package au.com.bravitro.trademax.client.support;

import javafx.beans.binding.Bindings;
import javafx.geometry.Orientation;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;

/**
 * Stacks notification boxes one below the other inside a scroll pane, which shows only while
 * there are notifications.
 */
public class NotificationsFlowPane extends FlowPane {

    public NotificationsFlowPane(ScrollPane scrollPane) {
        super(Orientation.HORIZONTAL, 0, 5);
        prefWrapLengthProperty().bind(scrollPane.widthProperty());
        // As wide as the scroll pane shows, however wide a box would be, so that no scroll bar shows across.
        setMinWidth(0);
        scrollPane.setFitToWidth(true);
        scrollPane.visibleProperty().bind(Bindings.isNotEmpty(getChildren()));
    }
}
