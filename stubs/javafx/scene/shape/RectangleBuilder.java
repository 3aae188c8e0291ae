// Stand-in for JavaFX 8's javafx.scene.shape.RectangleBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new Rectangle.
package javafx.scene.shape;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.effect.BlendMode;
import javafx.scene.paint.Paint;

/**
 * Each setter queues an action, and build() replays them in call order on a new Rectangle, so a
 * repeated setting ends with its last value.
 */
public final class RectangleBuilder {
    private final List<Consumer<Rectangle>> settings = new ArrayList<>();

    private RectangleBuilder() {
    }

    public static RectangleBuilder create() {
        return new RectangleBuilder();
    }

    public RectangleBuilder x(double x) {
        settings.add(rectangle -> rectangle.setX(x));
        return this;
    }

    public RectangleBuilder y(double y) {
        settings.add(rectangle -> rectangle.setY(y));
        return this;
    }

    public RectangleBuilder width(double width) {
        settings.add(rectangle -> rectangle.setWidth(width));
        return this;
    }

    public RectangleBuilder height(double height) {
        settings.add(rectangle -> rectangle.setHeight(height));
        return this;
    }

    public RectangleBuilder fill(Paint fill) {
        settings.add(rectangle -> rectangle.setFill(fill));
        return this;
    }

    public RectangleBuilder stroke(Paint stroke) {
        settings.add(rectangle -> rectangle.setStroke(stroke));
        return this;
    }

    public RectangleBuilder blendMode(BlendMode blendMode) {
        settings.add(rectangle -> rectangle.setBlendMode(blendMode));
        return this;
    }

    public Rectangle build() {
        Rectangle rectangle = new Rectangle();
        settings.forEach(setting -> setting.accept(rectangle));
        return rectangle;
    }
}
