// Stand-in for JavaFX 8's javafx.scene.shape.ArcBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new Arc.
package javafx.scene.shape;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.paint.Paint;

/**
 * JavaFX 8's ArcBuilder is generic in its own type, extends ShapeBuilder and implements
 * javafx.util.Builder; this stub is a plain final class, so the shape settings it offers are only
 * those declared here.
 */
public final class ArcBuilder {
    private final List<Consumer<Arc>> settings = new ArrayList<>();

    private ArcBuilder() {
    }

    public static ArcBuilder create() {
        return new ArcBuilder();
    }

    public ArcBuilder centerX(double centerX) {
        settings.add(arc -> arc.setCenterX(centerX));
        return this;
    }

    public ArcBuilder centerY(double centerY) {
        settings.add(arc -> arc.setCenterY(centerY));
        return this;
    }

    public ArcBuilder radiusX(double radiusX) {
        settings.add(arc -> arc.setRadiusX(radiusX));
        return this;
    }

    public ArcBuilder radiusY(double radiusY) {
        settings.add(arc -> arc.setRadiusY(radiusY));
        return this;
    }

    public ArcBuilder startAngle(double startAngle) {
        settings.add(arc -> arc.setStartAngle(startAngle));
        return this;
    }

    public ArcBuilder length(double length) {
        settings.add(arc -> arc.setLength(length));
        return this;
    }

    public ArcBuilder fill(Paint fill) {
        settings.add(arc -> arc.setFill(fill));
        return this;
    }

    public ArcBuilder strokeLineCap(StrokeLineCap strokeLineCap) {
        settings.add(arc -> arc.setStrokeLineCap(strokeLineCap));
        return this;
    }

    public ArcBuilder strokeWidth(double strokeWidth) {
        settings.add(arc -> arc.setStrokeWidth(strokeWidth));
        return this;
    }

    public Arc build() {
        Arc arc = new Arc();
        settings.forEach(setting -> setting.accept(arc));
        return arc;
    }
}
