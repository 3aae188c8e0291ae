// Stand-in for JavaFX 8's javafx.scene.control.ToolBarBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new ToolBar.
package javafx.scene.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.Node;

public final class ToolBarBuilder {
    private final List<Consumer<ToolBar>> settings = new ArrayList<>();

    private ToolBarBuilder() {
    }

    public static ToolBarBuilder create() {
        return new ToolBarBuilder();
    }

    public ToolBarBuilder items(Collection<? extends Node> items) {
        settings.add(toolBar -> toolBar.getItems().addAll(items));
        return this;
    }

    public ToolBar build() {
        ToolBar toolBar = new ToolBar();
        settings.forEach(setting -> setting.accept(toolBar));
        return toolBar;
    }
}
