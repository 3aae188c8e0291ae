// Stand-in for JavaFX 8's javafx.animation.TranslateTransitionBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new TranslateTransition.
package javafx.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Unlike JavaFX 8's TranslateTransitionBuilder, which implements javafx.util.Builder, this stub
 * implements no interface, so it cannot be passed where a Builder is expected; build() replays the
 * recorded settings in the order the setters were called.
 */
public final class TranslateTransitionBuilder {
    private final List<Consumer<TranslateTransition>> settings = new ArrayList<>();

    private TranslateTransitionBuilder() {
    }

    public static TranslateTransitionBuilder create() {
        return new TranslateTransitionBuilder();
    }

    public TranslateTransitionBuilder node(Node node) {
        settings.add(transition -> transition.setNode(node));
        return this;
    }

    public TranslateTransitionBuilder duration(Duration duration) {
        settings.add(transition -> transition.setDuration(duration));
        return this;
    }

    public TranslateTransitionBuilder fromX(double fromX) {
        settings.add(transition -> transition.setFromX(fromX));
        return this;
    }

    public TranslateTransitionBuilder fromY(double fromY) {
        settings.add(transition -> transition.setFromY(fromY));
        return this;
    }

    public TranslateTransitionBuilder toX(double toX) {
        settings.add(transition -> transition.setToX(toX));
        return this;
    }

    public TranslateTransitionBuilder interpolator(Interpolator interpolator) {
        settings.add(transition -> transition.setInterpolator(interpolator));
        return this;
    }

    public TranslateTransitionBuilder cycleCount(int cycleCount) {
        settings.add(transition -> transition.setCycleCount(cycleCount));
        return this;
    }

    public TranslateTransition build() {
        TranslateTransition transition = new TranslateTransition();
        settings.forEach(setting -> setting.accept(transition));
        return transition;
    }
}
