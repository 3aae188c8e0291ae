// Stand-in for JavaFX 8's javafx.scene.control.LabelBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new Label.
package javafx.scene.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class LabelBuilder {
    private final List<Consumer<Label>> settings = new ArrayList<>();

    private LabelBuilder() {
    }

    public static LabelBuilder create() {
        return new LabelBuilder();
    }

    public LabelBuilder text(String text) {
        settings.add(label -> label.setText(text));
        return this;
    }

    /** Adds to the label's own "label" style class. */
    public LabelBuilder styleClass(String... styleClass) {
        settings.add(label -> label.getStyleClass().addAll(styleClass));
        return this;
    }

    public Label build() {
        Label label = new Label();
        settings.forEach(setting -> setting.accept(label));
        return label;
    }
}
