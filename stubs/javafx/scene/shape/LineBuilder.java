// Stand-in for JavaFX 8's javafx.scene.shape.LineBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new Line.
package javafx.scene.shape;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.paint.Paint;

public final class LineBuilder {
    private final List<Consumer<Line>> settings = new ArrayList<>();

    private LineBuilder() {
    }

    public static LineBuilder create() {
        return new LineBuilder();
    }

    public LineBuilder startX(double startX) {
        settings.add(line -> line.setStartX(startX));
        return this;
    }

    public LineBuilder stroke(Paint stroke) {
        settings.add(line -> line.setStroke(stroke));
        return this;
    }

    public LineBuilder strokeWidth(double strokeWidth) {
        settings.add(line -> line.setStrokeWidth(strokeWidth));
        return this;
    }

    public Line build() {
        Line line = new Line();
        settings.forEach(setting -> setting.accept(line));
        return line;
    }
}
