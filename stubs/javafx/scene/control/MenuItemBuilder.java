// Stand-in for JavaFX 8's javafx.scene.control.MenuItemBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new MenuItem.
package javafx.scene.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public final class MenuItemBuilder {
    private final List<Consumer<MenuItem>> settings = new ArrayList<>();

    private MenuItemBuilder() {
    }

    public static MenuItemBuilder create() {
        return new MenuItemBuilder();
    }

    public MenuItemBuilder text(String text) {
        settings.add(item -> item.setText(text));
        return this;
    }

    public MenuItemBuilder disable(boolean disable) {
        settings.add(item -> item.setDisable(disable));
        return this;
    }

    public MenuItemBuilder onAction(EventHandler<ActionEvent> onAction) {
        settings.add(item -> item.setOnAction(onAction));
        return this;
    }

    public MenuItem build() {
        MenuItem item = new MenuItem();
        settings.forEach(setting -> setting.accept(item));
        return item;
    }
}
