// Stand-in for JavaFX 8's javafx.scene.layout.ColumnConstraintsBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to new ColumnConstraints.
package javafx.scene.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ColumnConstraintsBuilder {
    private final List<Consumer<ColumnConstraints>> settings = new ArrayList<>();

    private ColumnConstraintsBuilder() {
    }

    public static ColumnConstraintsBuilder create() {
        return new ColumnConstraintsBuilder();
    }

    public ColumnConstraintsBuilder hgrow(Priority hgrow) {
        settings.add(constraints -> constraints.setHgrow(hgrow));
        return this;
    }

    public ColumnConstraints build() {
        ColumnConstraints constraints = new ColumnConstraints();
        settings.forEach(setting -> setting.accept(constraints));
        return constraints;
    }
}
