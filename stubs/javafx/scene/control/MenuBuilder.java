// Stand-in for JavaFX 8's javafx.scene.control.MenuBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new Menu.
package javafx.scene.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class MenuBuilder {
    private final List<Consumer<Menu>> settings = new ArrayList<>();

    private MenuBuilder() {
    }

    public static MenuBuilder create() {
        return new MenuBuilder();
    }

    public MenuBuilder text(String text) {
        settings.add(menu -> menu.setText(text));
        return this;
    }

    public MenuBuilder items(MenuItem... items) {
        settings.add(menu -> menu.getItems().addAll(items));
        return this;
    }

    public Menu build() {
        Menu menu = new Menu();
        settings.forEach(setting -> setting.accept(menu));
        return menu;
    }
}
