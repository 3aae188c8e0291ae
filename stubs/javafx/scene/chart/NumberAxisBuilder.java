// Stand-in for JavaFX 8's javafx.scene.chart.NumberAxisBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new NumberAxis.
package javafx.scene.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class NumberAxisBuilder {
    private final List<Consumer<NumberAxis>> settings = new ArrayList<>();

    private NumberAxisBuilder() {
    }

    public static NumberAxisBuilder create() {
        return new NumberAxisBuilder();
    }

    public NumberAxisBuilder autoRanging(boolean autoRanging) {
        settings.add(axis -> axis.setAutoRanging(autoRanging));
        return this;
    }

    public NumberAxisBuilder forceZeroInRange(boolean forceZeroInRange) {
        settings.add(axis -> axis.setForceZeroInRange(forceZeroInRange));
        return this;
    }

    public NumberAxis build() {
        NumberAxis axis = new NumberAxis();
        settings.forEach(setting -> setting.accept(axis));
        return axis;
    }
}
