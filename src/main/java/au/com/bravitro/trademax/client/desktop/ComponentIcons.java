/*
 * Builds small vector icons from JavaFX lines, arcs, rectangles and polygons. Each shape takes its
 * stroke colour from the -fx-text-fill looked-up colour through STROKE_STYLE, so the icons follow
 * the current text colour and theme. The Resizable variants multiply every coordinate and stroke
 * width by an integer scale, and the plain variants call them with scale 1. Every call returns new
 * nodes, because a JavaFX node can sit in only one parent.
 */
package au.com.bravitro.trademax.client.desktop;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcBuilder;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.PolygonBuilder;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;

public class ComponentIcons {

  /**
   * Inline style in which -fx-text-fill is resolved as a looked-up colour from the node's styles.
   */
  private static final String STROKE_STYLE = "-fx-stroke: -fx-text-fill";

  private ComponentIcons() {
  }


  /**
   * Hollow 8 by 8 square with rounded corners; the null fill leaves only the 2-wide outline.
   */
  public static Node makeMaximiseIcon() {
    final Rectangle rect = new Rectangle(8, 8);
    rect.setArcWidth(4);
    rect.setArcHeight(4);
    rect.setStrokeWidth(2);
    rect.setStyle(STROKE_STYLE);
    rect.setFill(null);
    return rect;
  }

  public static Node makeHorizontalIcon() {return makeHorizontalIconResizable(1);}

  /**
   * Three lines: a full-width line at y 3 between shorter lines at y 0 and y 6. At scale 2 the
   * middle line runs from 0 to 16 at y 6, the other two run from 4 to 12 at y 0 and y 12, and all
   * are 4 wide.
   */
  public static Node makeHorizontalIconResizable(final int scale) {
    final Group g = new Group();

    final Line line1 = new Line(0, 3 * scale, 8 * scale, 3 * scale);
    line1.setStrokeWidth(2 * scale);
    // Round caps add half the stroke width beyond each end, so the icon's bounds are slightly
    // larger than its coordinates.
    line1.setStrokeLineCap(StrokeLineCap.ROUND);
    line1.setStyle(STROKE_STYLE);

    final Line line2 = new Line(2 * scale, 0, 6 * scale, 0);
    line2.setStrokeWidth(2 * scale);
    line2.setStrokeLineCap(StrokeLineCap.ROUND);
    line2.setStyle(STROKE_STYLE);

    final Line line3 = new Line(2 * scale, 6 * scale, 6 * scale, 6 * scale);
    line3.setStrokeWidth(2 * scale);
    line3.setStrokeLineCap(StrokeLineCap.ROUND);
    line3.setStyle(STROKE_STYLE);

    g.getChildren().addAll(line1, line2, line3);
    return g;
  }

  public static Node makeVerticalIcon() {return makeVerticalIconResizable(1);}

  /**
   * The horizontal icon's three lines turned upright: a full-height line at x 3 between shorter
   * lines at x 0 and x 6.
   */
  public static Node makeVerticalIconResizable(final int scale) {
    final Group g = new Group();

    final Line line1 = new Line(3 * scale, 0, 3 * scale, 8 * scale);
    line1.setStrokeWidth(2 * scale);
    line1.setStrokeLineCap(StrokeLineCap.ROUND);
    line1.setStyle(STROKE_STYLE);

    final Line line2 = new Line(0, 2 * scale, 0, 6 * scale);
    line2.setStrokeWidth(2 * scale);
    line2.setStrokeLineCap(StrokeLineCap.ROUND);
    line2.setStyle(STROKE_STYLE);

    final Line line3 = new Line(6 * scale, 2 * scale, 6 * scale, 6 * scale);
    line3.setStrokeWidth(2 * scale);
    line3.setStrokeLineCap(StrokeLineCap.ROUND);
    line3.setStyle(STROKE_STYLE);

    g.getChildren().addAll(line1, line2, line3);
    return g;
  }

  public static Node makePlusIcon() {return makePlusIconResizable(1);}

  /**
   * Two lines that cross at (4, 4) times scale, each spanning 8 times scale.
   */
  public static Node makePlusIconResizable(final int scale) {
    final Group g = new Group();

    final Line line1 = new Line(4 * scale, 0, 4 * scale, 8 * scale);
    line1.setStrokeWidth(2 * scale);
    line1.setStrokeLineCap(StrokeLineCap.ROUND);
    line1.setStyle(STROKE_STYLE);

    final Line line2 = new Line(0, 4 * scale, 8 * scale, 4 * scale);
    line2.setStrokeWidth(2 * scale);
    line2.setStrokeLineCap(StrokeLineCap.ROUND);
    line2.setStyle(STROKE_STYLE);

    g.getChildren().addAll(line1, line2);
    return g;
  }

  /**
   * Two diagonals across a 6 by 6 square that form an X, at a fixed size.
   */
  public static Node makeCloseIcon() {
    final Group g = new Group();

    final Line line1 = new Line(0, 0, 6, 6);
    line1.setStrokeWidth(2);
    line1.setStrokeLineCap(StrokeLineCap.ROUND);
    line1.setStyle(STROKE_STYLE);

    final Line line2 = new Line(6, 0, 0, 6);
    line2.setStrokeWidth(2);
    line2.setStrokeLineCap(StrokeLineCap.ROUND);
    line2.setStyle(STROKE_STYLE);

    g.getChildren().addAll(line1, line2);
    return g;
  }

  /**
   * Three equal 8-wide lines at y 0, 3 and 6.
   */
  public static Node makeSettingsIcon() {
    final Group g = new Group();

    final Line line1 = new Line(0, 0, 8, 0);
    line1.setStrokeWidth(2);
    line1.setStrokeLineCap(StrokeLineCap.ROUND);
    line1.setStyle(STROKE_STYLE);

    final Line line2 = new Line(0, 3, 8, 3);
    line2.setStrokeWidth(2);
    line2.setStrokeLineCap(StrokeLineCap.ROUND);
    line2.setStyle(STROKE_STYLE);

    final Line line3 = new Line(0, 6, 8, 6);
    line3.setStrokeWidth(2);
    line3.setStrokeLineCap(StrokeLineCap.ROUND);
    line3.setStyle(STROKE_STYLE);

    g.getChildren().addAll(line1, line2, line3);
    return g;
  }

  public static Node makeRefreshIcon() {
    final Group g = new Group();
    // JavaFX measures arc angles anticlockwise from the positive x axis. Starting at 90 and
    // sweeping 270 degrees runs from the top round to the right-hand point, which leaves the
    // upper-right quarter open.
    final Arc arc = ArcBuilder.create()
                              .centerX(5)
                              .centerY(6)
                              .radiusX(4.5)
                              .radiusY(4.5)
                              .startAngle(90)
                              .length(270)
                              .strokeWidth(1.5)
                              .fill(null)
                              .strokeLineCap(StrokeLineCap.BUTT)
                              .build();

    arc.setStyle("-fx-stroke: -fx-text-fill");
    // Triangle with its tip at (8, 2); it sits on the top of the circle and points right into the
    // open gap.
    final Polygon arrow = PolygonBuilder.create().points(5d, 0d, 8d, 2d, 5d, 4d).strokeWidth(1d).build();
    arrow.setStyle("-fx-stroke: -fx-text-fill");
    g.getChildren().addAll(arc, arrow);

    // The rotation turns the whole group 45 degrees about its centre, and the half-unit shift then
    // moves it sideways.
    g.setRotate(45);
    g.setTranslateX(0.5d);

    return g;

  }

}
