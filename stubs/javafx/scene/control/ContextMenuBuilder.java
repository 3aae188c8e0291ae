// Stand-in for JavaFX 8's javafx.scene.control.ContextMenuBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new ContextMenu.
package javafx.scene.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public final class ContextMenuBuilder {
    private final List<Consumer<ContextMenu>> settings = new ArrayList<>();

    private ContextMenuBuilder() {
    }

    public static ContextMenuBuilder create() {
        return new ContextMenuBuilder();
    }

    public ContextMenuBuilder items(Collection<? extends MenuItem> items) {
        settings.add(menu -> menu.getItems().addAll(items));
        return this;
    }

    public ContextMenuBuilder items(MenuItem... items) {
        return items(Arrays.asList(items));
    }

    public ContextMenu build() {
        ContextMenu menu = new ContextMenu();
        settings.forEach(setting -> setting.accept(menu));
        return menu;
    }
}
