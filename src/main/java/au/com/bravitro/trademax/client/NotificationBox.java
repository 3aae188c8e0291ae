package au.com.bravitro.trademax.client;

import javafx.animation.PauseTransition;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * A heading and a message shown for some seconds in the window's notifications area. An alert
 * box carries an action that a click runs; any box is closed by a click.
 */
public class NotificationBox extends VBox {

    private static final int DEFAULT_SECONDS_TO_SHOW = 5;

    private final Label heading = new Label();
    private final Label message = new Label();
    private final Pane container;
    private final PauseTransition timer;
    private Runnable onHidden;

    public NotificationBox(String heading, String message, String styleClass, Pane container) {
        this(heading, message, styleClass, container, null, DEFAULT_SECONDS_TO_SHOW);
    }

    public NotificationBox(String heading, String message, String styleClass, Pane container, Runnable action,
            int secondsToShow) {
        this.container = container;
        getStyleClass().add(styleClass);
        this.heading.getStyleClass().add("heading");
        this.message.getStyleClass().add("message");
        this.message.setWrapText(true);
        // The box keeps to the width of the notifications area, and its message wraps inside it.
        if (container != null) {
            maxWidthProperty().bind(container.widthProperty());
        }
        setText(heading, message);
        getChildren().addAll(this.heading, this.message);
        timer = new PauseTransition(Duration.seconds(secondsToShow));
        timer.setOnFinished(event -> hide());
        setOnMouseClicked(event -> {
            if (action != null) {
                action.run();
            }
            hide();
        });
    }

    public void show() {
        if (container != null && !container.getChildren().contains(this)) {
            container.getChildren().add(this);
        }
        timer.playFromStart();
    }

    /**
     * Shows the box again with new text; onHidden runs once the box is closed.
     */
    public void show(String heading, String message, Runnable onHidden) {
        setText(heading, message);
        this.onHidden = onHidden;
        show();
    }

    public void hide() {
        timer.stop();
        if (container != null) {
            container.getChildren().remove(this);
        }
        if (onHidden != null) {
            onHidden.run();
            onHidden = null;
        }
    }

    private void setText(String heading, String message) {
        this.heading.setText(heading);
        this.heading.setManaged(heading != null);
        this.heading.setVisible(heading != null);
        this.message.setText(message);
    }
}
