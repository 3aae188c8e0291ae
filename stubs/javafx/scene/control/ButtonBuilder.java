// Stand-in for JavaFX 8's javafx.scene.control.ButtonBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new Button.
package javafx.scene.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.Node;

/**
 * JavaFX 8's ButtonBuilder is generic in its own type, extends ButtonBaseBuilder and implements
 * javafx.util.Builder; this stub is a plain final class with none of these, so only the setters
 * listed here exist and none are inherited.
 */
public final class ButtonBuilder {
    private final List<Consumer<Button>> settings = new ArrayList<>();

    private ButtonBuilder() {
    }

    public static ButtonBuilder create() {
        return new ButtonBuilder();
    }

    public ButtonBuilder minWidth(double minWidth) {
        settings.add(button -> button.setMinWidth(minWidth));
        return this;
    }

    public ButtonBuilder minHeight(double minHeight) {
        settings.add(button -> button.setMinHeight(minHeight));
        return this;
    }

    public ButtonBuilder maxWidth(double maxWidth) {
        settings.add(button -> button.setMaxWidth(maxWidth));
        return this;
    }

    public ButtonBuilder maxHeight(double maxHeight) {
        settings.add(button -> button.setMaxHeight(maxHeight));
        return this;
    }

    public ButtonBuilder prefWidth(double prefWidth) {
        settings.add(button -> button.setPrefWidth(prefWidth));
        return this;
    }

    public ButtonBuilder prefHeight(double prefHeight) {
        settings.add(button -> button.setPrefHeight(prefHeight));
        return this;
    }

    public ButtonBuilder focusTraversable(boolean focusTraversable) {
        settings.add(button -> button.setFocusTraversable(focusTraversable));
        return this;
    }

    /** Adds to the button's own "button" style class. */
    public ButtonBuilder styleClass(String... styleClass) {
        settings.add(button -> button.getStyleClass().addAll(styleClass));
        return this;
    }

    public ButtonBuilder graphic(Node graphic) {
        settings.add(button -> button.setGraphic(graphic));
        return this;
    }

    public ButtonBuilder tooltip(Tooltip tooltip) {
        settings.add(button -> button.setTooltip(tooltip));
        return this;
    }

    public Button build() {
        Button button = new Button();
        settings.forEach(setting -> setting.accept(button));
        return button;
    }
}
