// Stand-in for JavaFX 8's javafx.scene.shape.PolygonBuilder, which openjfx 21 no longer has;
// only the members this project calls. Each call records a setting that build() applies to a new Polygon.
package javafx.scene.shape;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class PolygonBuilder {
    private final List<Consumer<Polygon>> settings = new ArrayList<>();

    private PolygonBuilder() {
    }

    public static PolygonBuilder create() {
        return new PolygonBuilder();
    }

    public PolygonBuilder points(Double... points) {
        settings.add(polygon -> polygon.getPoints().addAll(points));
        return this;
    }

    public PolygonBuilder strokeWidth(double strokeWidth) {
        settings.add(polygon -> polygon.setStrokeWidth(strokeWidth));
        return this;
    }

    public Polygon build() {
        Polygon polygon = new Polygon();
        settings.forEach(setting -> setting.accept(polygon));
        return polygon;
    }
}
