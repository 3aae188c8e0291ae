package au.com.bravitro.trademax.client.support;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A modal message dialog owned by the window of a given node, with a title, a message, an optional
 * node below the message, and buttons. Each button runs its handler and closes the dialog, unless the
 * handler throws; with no buttons given there is one "Ok" button.
 */
public class MessageBox {

    private Stage stage;
    private Label messageLabel;

    /**
     * Shows the message in a dialog that no window owns.
     */
    public void showMessage(String title, String message) {
        showMessage(null, title, message);
    }

    public void showMessage(Node parent, String title, String message) {
        showMessage(parent, title, message, null, true);
    }

    public void showMessage(Node parent, String title, String message, ButtonDescriptor... buttons) {
        showMessage(parent, title, message, null, true, buttons);
    }

    public void showMessage(Node parent, String title, String message, boolean closable, ButtonDescriptor... buttons) {
        showMessage(parent, title, message, null, closable, buttons);
    }

    public void showMessage(Node parent, String title, String message, Node additionalNode, ButtonDescriptor... buttons) {
        showMessage(parent, title, message, additionalNode, true, buttons);
    }

    /**
     * @param closable whether the window itself may be closed; if not, only a button closes it
     */
    public void showMessage(Node parent, String title, String message, Node additionalNode, boolean closable,
                            ButtonDescriptor... buttons) {
        if (buttons == null || buttons.length == 0) {
            buttons = new ButtonDescriptor[]{ButtonDescriptor.newBuilder("Ok").defaultButton().cancelButton().build()};
        }
        final Stage dialog = new Stage();
        Window owner = parent != null && parent.getScene() != null ? parent.getScene().getWindow() : null;
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(title);

        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        content.getStyleClass().add("message-box");
        messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        if (message != null && !message.isEmpty()) {
            content.getChildren().add(messageLabel);
        }
        if (additionalNode != null) {
            content.getChildren().add(additionalNode);
        }
        HBox buttonBar = new HBox(8);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        for (final ButtonDescriptor descriptor : buttons) {
            Button button = new Button(descriptor.text);
            button.setDefaultButton(descriptor.defaultButton);
            button.setCancelButton(descriptor.cancelButton);
            button.setOnAction(event -> {
                if (descriptor.eventHandler != null) {
                    try {
                        descriptor.eventHandler.handle(event);
                    } catch (RuntimeException e) {
                        // A handler throws to keep the dialog open, for instance to show a message in it.
                        dialog.sizeToScene();
                        return;
                    }
                }
                dialog.hide();
            });
            buttonBar.getChildren().add(button);
        }
        content.getChildren().add(buttonBar);
        if (!closable) {
            dialog.setOnCloseRequest(event -> event.consume());
        }
        dialog.setScene(new Scene(content));
        stage = dialog;
        dialog.show();
    }

    /**
     * Adds a paragraph to the message of the showing dialog.
     */
    public void appendToMessage(String text) {
        if (messageLabel == null) {
            return;
        }
        String current = messageLabel.getText();
        messageLabel.setText(current == null || current.isEmpty() ? text : current + "\n\n" + text);
        if (messageLabel.getParent() == null && stage != null) {
            ((VBox) stage.getScene().getRoot()).getChildren().add(0, messageLabel);
        }
        if (stage != null) {
            stage.sizeToScene();
        }
    }

    /**
     * One button of a message dialog.
     */
    public static final class ButtonDescriptor {

        private final String text;
        private final boolean defaultButton;
        private final boolean cancelButton;
        private final EventHandler<ActionEvent> eventHandler;

        private ButtonDescriptor(Builder builder) {
            this.text = builder.text;
            this.defaultButton = builder.defaultButton;
            this.cancelButton = builder.cancelButton;
            this.eventHandler = builder.eventHandler;
        }

        public static Builder newBuilder(String text) {
            return new Builder(text);
        }

        public static final class Builder {

            private final String text;
            private boolean defaultButton;
            private boolean cancelButton;
            private EventHandler<ActionEvent> eventHandler;

            public Builder(String text) {
                this.text = text;
            }

            /** Pressed by the Enter key. */
            public Builder defaultButton() {
                this.defaultButton = true;
                return this;
            }

            /** Pressed by the Escape key. */
            public Builder cancelButton() {
                this.cancelButton = true;
                return this;
            }

            /** Run when the button is pressed, before the dialog closes; one that throws keeps it open. */
            public Builder eventHandler(EventHandler<ActionEvent> eventHandler) {
                this.eventHandler = eventHandler;
                return this;
            }

            public ButtonDescriptor build() {
                return new ButtonDescriptor(this);
            }
        }
    }
}
