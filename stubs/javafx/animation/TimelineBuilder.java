// Stand-in for JavaFX 8's javafx.animation.TimelineBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new Timeline.
package javafx.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class TimelineBuilder {
    private final List<Consumer<Timeline>> settings = new ArrayList<>();

    private TimelineBuilder() {
    }

    public static TimelineBuilder create() {
        return new TimelineBuilder();
    }

    public TimelineBuilder keyFrames(KeyFrame... keyFrames) {
        settings.add(timeline -> timeline.getKeyFrames().addAll(keyFrames));
        return this;
    }

    public TimelineBuilder cycleCount(int cycleCount) {
        settings.add(timeline -> timeline.setCycleCount(cycleCount));
        return this;
    }

    public Timeline build() {
        Timeline timeline = new Timeline();
        settings.forEach(setting -> setting.accept(timeline));
        return timeline;
    }
}
