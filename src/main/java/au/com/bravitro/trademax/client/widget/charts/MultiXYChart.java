/*
 * A JavaFX XYChart that hands the drawing of each series to a SeriesPainter registered with it,
 * and adds mouse interaction on top. As the mouse moves, a vertical highlighter line snaps to axis
 * values. Data points whose X equals that value get the "closestSymbol" style class and are
 * published in highlightedDataPoints. A press-drag-release gesture draws a selection band and
 * fires an AxisZoomInEvent when a modifier key is held. Each XYChart data callback looks up the
 * series' painter and throws if none is mapped, so series must enter through addSeries. Optional
 * barrier lines and a shaded band between two Y values are positioned in layoutPlotChildren, next
 * to the painters' own layout.
 */
package au.com.bravitro.trademax.client.widget.charts;

import au.com.bravitro.trademax.client.widget.charts.painters.SeriesPainter;

import com.sun.javafx.charts.ChartLayoutAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.Axis;
import javafx.scene.chart.XYChart;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineBuilder;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.RectangleBuilder;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class MultiXYChart<X, Y> extends XYChart<X, Y> {

  /**
   * Animator built over the ".chart-content" node found at construction; only the KeyFrame
   * overload of animate uses it.
   */
  private final ChartLayoutAnimator localAnimator;
  private Rectangle zoomInRectangle;
  private Text zoomInChangeText;
  /**
   * Snapped display X of the press; each drag compares the current snapped X against it to decide
   * which side the band grows on.
   */
  private double zoomInRectangleXOnMousePress = 0;
  /**
   * Axis value under the press; it becomes zoomInStart or zoomInEnd depending on drag direction.
   */
  private X zoomInValueOnMousePress;
  /**
   * The selected range is kept ordered so zoomInStart is always the left edge; it survives release
   * even when no event fires, until onResetZoom or setZoom replaces it.
   */
  private X zoomInStart;
  private X zoomInEnd;
  private boolean zoomInEnabled = true;
  /**
   * Parent of the chart children, which receives every mouse handler; it is cast to Pane where its
   * bounds are needed.
   */
  private Parent chartChildrenParent;
  /**
   * The default finder matches points by exact X equality; setClosestDatapointFinder can replace
   * it.
   */
  private ClosestDatapointFinder<X, Y> closestDatapointFinder = new DefaultClosestDatapointFinder<>();
  /**
   * Points at the press value, computed only when a highlight callback is set; every drag passes
   * them as the start list.
   */
  private List<Data<X, Y>> zoomStartDataPoints;
  private HighlightChangedCallback<X, Y> highlightChangedCallback;
  /**
   * Captured at press, so a modifier held only at the start still lets the release fire the zoom
   * event.
   */
  private boolean modifierPressedOnStart;
  /**
   * Reset at press and set by any drag; a plain click therefore never fires a zoom event.
   */
  private boolean zoomInDragged;
  /**
   * Replaced wholesale with a new list on each highlight, or cleared, so listeners see one change
   * per move.
   */
  private final ListProperty<XYChart.Data<X, Y>> highlightedDataPoints = new SimpleListProperty<XYChart.Data<X, Y>>(
      FXCollections.observableArrayList());

  public ListProperty<XYChart.Data<X, Y>> highlightedDataPointsProperty() {
    return highlightedDataPoints;
  }

  /**
   * -1 is the sentinel for "no line"; the constructor's listener turns it into null for
   * updateHighlighterPosition.
   */
  private final DoubleProperty highlighterPosition = new SimpleDoubleProperty(-1);

  /**
   * Filled by addSeries, emptied per series in seriesRemoved and fully in clearSerieses.
   */
  private Map<XYChart.Series<X, Y>, SeriesPainter<X, Y>> seriesPainterMapping;

  private Line highlighterLine;
  /**
   * While true, the three barrier nodes and both barrier values are non-null, which
   * layoutPlotChildren relies on.
   */
  private boolean hasBarrier;
  private Y lowerBarrierValue;
  private Y upperBarrierValue;
  private Line upperBarrierLine;
  private Line lowerBarrierLine;
  private Rectangle innerBarrierRectangle;

  public DoubleProperty highlighterPositionProperty() {
    return highlighterPosition;
  }

  public MultiXYChart(Axis<X> xAxis, Axis<Y> yAxis) {
    super(xAxis, yAxis);
    getStyleClass().add("multi-xy-chart");
    seriesPainterMapping = new HashMap<XYChart.Series<X, Y>, SeriesPainter<X, Y>>();
    // An empty series list is installed before addMouseHandler, which reads the first chart child
    // to find the pane that receives the mouse handlers.
    setData(FXCollections.<Series<X, Y>>observableArrayList());
    addMouseHandler();
    localAnimator = new ChartLayoutAnimator((Parent) lookup(".chart-content"));
    highlighterPosition.addListener(new ChangeListener<Number>() {
      @Override
      public void changed(ObservableValue<? extends Number> observableValue, Number oldX, Number newX) {
        // Any position other than -1 moves the line and recomputes highlights; -1 removes both.
        updateHighlighterPosition(newX.doubleValue() != -1 ? newX.doubleValue() : null);
      }
    });
  }

  /**
   * The painter must be mapped before the add, because adding triggers seriesAdded, which calls
   * getSeriesPainter and would throw otherwise.
   */
  public void addSeries(int index, XYChart.Series<X, Y> series, SeriesPainter<X, Y> seriesPainter) {
    seriesPainterMapping.put(series, seriesPainter);
    seriesPainter.setParentChart(this);
    getData().add(index, series);
  }

  public int addSeries(XYChart.Series<X, Y> series, SeriesPainter<X, Y> seriesPainter) {
    seriesPainterMapping.put(series, seriesPainter);
    seriesPainter.setParentChart(this);
    getData().add(series);
    // Returns the position reported by indexOf, the first occurrence if the same series is already
    // in the list.
    return getData().indexOf(series);
  }

  public void clearSerieses() {
    // The list is cleared while painters are still mapped, so removal callbacks can still find
    // them; only then is a fresh list set and the mapping emptied.
    getData().clear();
    setData(FXCollections.<Series<X, Y>>observableArrayList());
    seriesPainterMapping.clear();
  }

  protected SeriesPainter<X, Y> getSeriesPainter(XYChart.Series<X, Y> series) {
    SeriesPainter<X, Y> seriesPainter = seriesPainterMapping.get(series);
    // Fails loudly rather than returning null, so a series added straight to getData() shows up at
    // once.
    if (seriesPainter == null)
      throw new IllegalStateException("No painter defined for added series. Have you used addSeries() to add a new series?");
    return seriesPainter;
  }

  private void addMouseHandler() {
    chartChildrenParent = getChartChildren().get(0).getParent();
    chartChildrenParent.addEventHandler(MouseEvent.MOUSE_MOVED, (MouseEvent mouseEvent) -> {
      // With no plot children there is no plot-area parent to measure the offset from.
      if (getPlotChildren().size() == 0)
        return;

      ensureHighlighterLineExists();
      // Converts pane coordinates to plot coordinates by subtracting the plot content's layout X.
      double localizedX = mouseEvent.getX() - getPlotChildren().get(0).getParent().getLayoutX();

      X valueForDisplay = getXAxis().getValueForDisplay(localizedX);
      // Round-tripping through the axis value snaps the line onto the position of an axis value
      // rather than the raw cursor X.
      double snappedMouseX = getXAxis().getDisplayPosition(valueForDisplay);
      // Only positions other than Double.MIN_VALUE are accepted as a highlighter position.
      if (snappedMouseX != Double.MIN_VALUE)
        highlighterPosition.set(snappedMouseX);
    });

    chartChildrenParent.addEventHandler(MouseEvent.MOUSE_EXITED, (MouseEvent mouseEvent) -> {
      removeHighlighterLine();
      highlighterPosition.setValue(-1); // disables line
    });

    chartChildrenParent.addEventHandler(MouseEvent.MOUSE_PRESSED, (mouseEvent) -> {
      if (!zoomInEnabled)
        return;

      if (getPlotChildren().size() == 0)
        return;

      if (mouseEvent.isPrimaryButtonDown()) {
        modifierPressedOnStart = mouseEvent.isAltDown() || mouseEvent.isShiftDown() || mouseEvent.isControlDown();
        zoomInDragged = false;

        // The highlighter is hidden for the whole gesture so it does not compete with the
        // selection band.
        highlighterPosition.setValue(-1); // disables line
        removeHighlighterLine();
        // Leftovers from an earlier press that never got a release are removed before new ones are
        // made.
        if (zoomInRectangle != null)
          getPlotChildren().remove(zoomInRectangle);
        if (zoomInChangeText != null)
          getPlotChildren().remove(zoomInChangeText);

        double localizedX = mouseEvent.getX() - getPlotChildren().get(0).getParent().getLayoutX();

        X valueForDisplay = getXAxis().getValueForDisplay(localizedX);
        zoomInRectangleXOnMousePress = getXAxis().getDisplayPosition(valueForDisplay);
        zoomInValueOnMousePress = valueForDisplay;
        // A width of 2 keeps the band visible at the press point before any drag has happened.
        zoomInRectangle = RectangleBuilder.create()
            .blendMode(BlendMode.DARKEN)
            .x(zoomInRectangleXOnMousePress).y(0)
            .width(2)
            .fill(Color.LIGHTGRAY)
            .stroke(Color.LIGHTGRAY)
            .build();
        getPlotChildren().add(zoomInRectangle);
        // The band spans the height of the chart's parent, taken once at press time.
        zoomInRectangle.setHeight(getParent().getBoundsInLocal().getHeight());

        // The delta text exists only when a callback is set; the drag handler uses
        // zoomInChangeText != null as its test for that.
        if (highlightChangedCallback != null) {
          zoomStartDataPoints = closestDatapointFinder.determineClosestDataPoints(zoomInValueOnMousePress, getData());
          zoomInChangeText = new Text(zoomInRectangleXOnMousePress, 0, "0%");
          zoomInChangeText.setMouseTransparent(true);
          zoomInChangeText.setTextOrigin(VPos.TOP);
          // The 200 wrapping width matches the -200 layout shift used when the text is
          // right-aligned during a leftward drag.
          zoomInChangeText.setWrappingWidth(200);
          zoomInChangeText.setFont(Font.font(null, FontWeight.BOLD, 24));
          getPlotChildren().add(zoomInChangeText);
        }
      }
    });

    chartChildrenParent.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent mouseEvent) {
        // No band means the press was rejected (zoom disabled, empty plot, or not the primary
        // button), so the drag is ignored.
        if (zoomInRectangle == null)
          return;

        double localizedX = mouseEvent.getX() - getPlotChildren().get(0).getParent().getLayoutX();
        // The cursor is clamped to [0, axis width] so the band never leaves the plot.
        if (localizedX < 0) localizedX = 0;
        else if (localizedX > getXAxis().getWidth()) localizedX = getXAxis().getWidth();

        X valueForDisplay = getXAxis().getValueForDisplay(localizedX);
        double snappedMouseX = getXAxis().getDisplayPosition(valueForDisplay);
        zoomInDragged = true;
        // Example: press snapped at 100, drag to 60 gives x=60, width 40, start=value at 60 and
        // end=press value; dragging to 150 gives x=100, width 50, start=press value.
        if (snappedMouseX < zoomInRectangleXOnMousePress) {
          zoomInRectangle.setX(snappedMouseX);
          zoomInRectangle.setWidth(zoomInRectangleXOnMousePress - snappedMouseX);
          zoomInStart = valueForDisplay;
          zoomInEnd = zoomInValueOnMousePress;
          if (zoomInChangeText != null) {
            zoomInChangeText.setTextAlignment(TextAlignment.RIGHT);
            // Shifting left by the wrapping width makes right-aligned text end at the press
            // position.
            zoomInChangeText.setLayoutX(-200);
          }
        }
        else {
          zoomInRectangle.setX(zoomInRectangleXOnMousePress);
          zoomInRectangle.setWidth(snappedMouseX - zoomInRectangleXOnMousePress);
          zoomInStart = zoomInValueOnMousePress;
          zoomInEnd = valueForDisplay;
          if (zoomInChangeText != null) {
            zoomInChangeText.setLayoutX(0);
            zoomInChangeText.setTextAlignment(TextAlignment.LEFT);
          }
        }
        if (zoomInChangeText != null) {
          List<XYChart.Data<X, Y>> zoomEndDataPoints = closestDatapointFinder.determineClosestDataPoints(valueForDisplay, getData());
          // The callback gets the text node to rewrite, plus the points at the press value and at
          // the current value.
          highlightChangedCallback.onHighlightedSelectionChanged(zoomInChangeText, zoomStartDataPoints, zoomEndDataPoints);
        }
      }
    });

    chartChildrenParent.addEventHandler(MouseEvent.MOUSE_RELEASED, (mouseEvent) -> {
      if (zoomInRectangle == null)
        return;

      // Clearing zoomInRectangle makes later drags and releases no-ops until the next accepted
      // press.
      getPlotChildren().remove(zoomInRectangle);
      zoomInRectangle = null;

      if (zoomInChangeText != null) {
        getPlotChildren().remove(zoomInChangeText);
        zoomInChangeText = null;
      }
      zoomStartDataPoints = null;

      // The zoom event fires after a drag if a modifier was held at either press or release. Without one, the
      // drag only previews, but zoomInStart and zoomInEnd keep the dragged range.
      boolean isModifierPressed = mouseEvent.isAltDown() || mouseEvent.isShiftDown() || mouseEvent.isControlDown();
      if (zoomInDragged && (isModifierPressed || modifierPressedOnStart)) {
        fireEvent(new AxisZoomInEvent<>(zoomInStart, zoomInEnd));
        // Removing the line also clears the point highlights.
        removeHighlighterLine();

      }
    });
  }

  /**
   * Click handlers are attached to the same pane as the chart's own handlers, so they see the same
   * coordinates.
   */
  public void addChartPaneMouseClickedHandler(EventHandler<MouseEvent> eventHandler) {
    chartChildrenParent.addEventHandler(MouseEvent.MOUSE_CLICKED, eventHandler);
  }

  public void removeChartPaneMouseClickedHandler(EventHandler<MouseEvent> eventHandler) {
    chartChildrenParent.removeEventHandler(MouseEvent.MOUSE_CLICKED, eventHandler);
  }

  public void setHighlightChangedCallback(HighlightChangedCallback<X, Y> highlightChangedCallback) {
    this.highlightChangedCallback = highlightChangedCallback;
  }

  /**
   * Takes a pane-relative X, does no snapping and needs at least one plot child; matching is left
   * to the current finder.
   */
  public List<XYChart.Data<X, Y>> getDataPointsAtX(double mouseEventX) {
    double localizedX = mouseEventX - getPlotChildren().get(0).getParent().getLayoutX();
    X xValue = getXAxis().getValueForDisplay(localizedX);
    return closestDatapointFinder.determineClosestDataPoints(xValue, getData());
  }

  private void updateHighlighterPosition(Double newX) {
    if (newX != null) {
      X valueForDisplay = getXAxis().getValueForDisplay(newX);

      ensureHighlighterLineExists();
      if (highlighterLine != null) {
        // startX is first set to 0 and then overwritten with newX, so the net result is a vertical
        // line at newX from Y 0 down to the height of the line's grandparent.
        highlighterLine.setStartX(0);
        highlighterLine.setEndX(newX);
        highlighterLine.setStartX(newX);
        highlighterLine.setEndY(highlighterLine.getParent().getParent().getBoundsInLocal().getHeight());
      }
      // The highlight uses the axis value under newX, so a position set from outside also updates
      // highlightedDataPoints.
      highlightDataPointsForValue(valueForDisplay);
    }
    else {
      removeHighlighterLine();
    }
  }

  private void ensureHighlighterLineExists() {
    if (highlighterLine == null) {
      highlighterLine = LineBuilder.create()
          .stroke(Color.BLUE)
          .strokeWidth(1)
          .build();
      // Mouse-transparent so the line cannot intercept the MOUSE_MOVED events that position it.
      highlighterLine.setMouseTransparent(true);
      getPlotChildren().add(highlighterLine);
    }
  }

  private void removeHighlighterLine() {
    if (highlighterLine != null) {
      getPlotChildren().remove(highlighterLine);
      highlighterLine = null;
    }
    // Runs even when no line existed, so highlights are always cleared.
    highlightDataPointsForValue(null);
  }

  private void highlightDataPointsForValue(X selectedValue) {
    // Styles from the previous set are stripped first, skipping points that have no node.
    for (Data<X, Y> highlightedDataPoint : highlightedDataPoints) {
      if (highlightedDataPoint.getNode() != null)
        highlightedDataPoint.getNode().getStyleClass().remove("closestSymbol");
    }

    if (selectedValue != null) {
      List<XYChart.Data<X, Y>> newlyHighlighted = closestDatapointFinder.determineClosestDataPoints(selectedValue, getData());
      for (Data<X, Y> dataPoint : newlyHighlighted) {
        // The contains check stops the same style class from being added twice when a point stays
        // highlighted.
        if (!dataPoint.getNode().getStyleClass().contains("closestSymbol"))
          dataPoint.getNode().getStyleClass().add("closestSymbol");
      }
      highlightedDataPoints.set(FXCollections.observableList(newlyHighlighted));
    }
    else
      highlightedDataPoints.clear();
  }

  @Override
  public ObservableList<Node> getChartChildren() {
    return super.getChartChildren();
  }

  @Override
  public void requestChartLayout() {
    super.requestChartLayout();
  }

  @Override
  public ObservableList<Node> getPlotChildren() {
    return super.getPlotChildren();
  }

  public boolean isShouldAnimate() {
    return super.shouldAnimate();
  }

  @Override
  public void animate(Animation animation) {
    super.animate(animation);
  }

  /**
   * The do-prefixed methods are public pass-throughs to protected XYChart operations of the same
   * name.
   */
  public void doRemoveSeriesFromDisplay(XYChart.Series<X, Y> series) {
    removeSeriesFromDisplay(series);
  }

  public void doRemoveDataItemFromDisplay(XYChart.Series<X, Y> series, XYChart.Data<X, Y> item) {
    removeDataItemFromDisplay(series, item);
  }

  public Iterator<XYChart.Data<X, Y>> doGetDisplayedDataIterator(Series<X, Y> series) {
    return super.getDisplayedDataIterator(series);
  }

  public X doGetCurrentDisplayedXValue(XYChart.Data<X, Y> item) {
    return getCurrentDisplayedXValue(item);
  }

  public Y doGetCurrentDisplayedYValue(XYChart.Data<X, Y> item) {
    return getCurrentDisplayedYValue(item);
  }

  public void doSetCurrentDisplayedYValue(XYChart.Data<X, Y> item, Y value) {
    super.setCurrentDisplayedYValue(item, value);
  }

  public void doSetCurrentDisplayedXValue(XYChart.Data<X, Y> item, X value) {
    super.setCurrentDisplayedXValue(item, value);
  }

  public ObjectProperty<Y> doGetCurrentDisplayedYValueProperty(XYChart.Data<X, Y> item) {
    return super.currentDisplayedYValueProperty(item);
  }

  public ObjectProperty<X> doGetCurrentDisplayedXValueProperty(XYChart.Data<X, Y> item) {
    return super.currentDisplayedXValueProperty(item);
  }

  /**
   * Unlike the single-Animation overload, this runs the keyframes on the local animator over the
   * chart content.
   */
  public void animate(KeyFrame... keyframes) {
    localAnimator.animate(keyframes);
  }

  @Override
  protected void dataItemAdded(Series<X, Y> series, int itemIndex, Data<X, Y> item) {
    getSeriesPainter(series).dataItemAdded(itemIndex, item);
  }

  @Override
  protected void dataItemRemoved(Data<X, Y> item, Series<X, Y> series) {
    getSeriesPainter(series).dataItemRemoved(item);
  }

  @Override
  protected void dataItemChanged(Data<X, Y> item) {
    // Linear scan of every series; if none holds the item, the null lookup makes getSeriesPainter
    // throw IllegalStateException.
    Series<X, Y> seriesOfDataItem = findSeriesForDataItem(item);
    getSeriesPainter(seriesOfDataItem).dataItemChanged(item);
  }

  @Override
  protected void seriesAdded(Series<X, Y> series, int seriesIndex) {
    getSeriesPainter(series).setSeries(series, seriesIndex);
  }

  @Override
  protected void seriesRemoved(Series<X, Y> series) {
    getSeriesPainter(series).removeSeries();
    // The mapping entry is dropped only after the painter has removed its series.
    seriesPainterMapping.remove(series);
  }

  @Override
  protected void seriesChanged(ListChangeListener.Change<? extends Series> c) {
    super.seriesChanged(c);
    // After the superclass handles the change, each painter is told its series' current index,
    // since inserts and removes shift the indexes of later series.
    for (int i = 0; i < getData().size(); i++) {
      Series<X, Y> series = getData().get(i);
      getSeriesPainter(series).seriesChanged(i);
    }
  }

  @Override
  protected void layoutPlotChildren() {
    // Painters lay out in HashMap iteration order, not in series order.
    for (SeriesPainter<X, Y> seriesPainter : seriesPainterMapping.values()) {
      seriesPainter.plotChildren();
    }

    if (hasBarrier) {
      Pane parent = (Pane) chartChildrenParent;
      double width = parent.getLayoutBounds().getMaxX();
      double lowerDisplayPos = getYAxis().getDisplayPosition(lowerBarrierValue);
      double upperDisplayPos = getYAxis().getDisplayPosition(upperBarrierValue);
      lowerBarrierLine.setStartY(lowerDisplayPos);
      lowerBarrierLine.setEndY(lowerDisplayPos);
      lowerBarrierLine.setEndX(width);
      upperBarrierLine.setStartY(upperDisplayPos);
      upperBarrierLine.setEndY(upperDisplayPos);
      upperBarrierLine.setEndX(width);
      // Example: upper at 50 and lower at 150 give y=50.5 and height 99, so the shaded band sits
      // between the two one-pixel lines without covering them.
      innerBarrierRectangle.setY(upperDisplayPos + 0.5);
      innerBarrierRectangle.setWidth(width);
      innerBarrierRectangle.setHeight(lowerDisplayPos - upperDisplayPos - 1);
    }
  }

  private Series<X, Y> findSeriesForDataItem(Data<X, Y> item) {
    for (Series<X, Y> series : getData()) {
      if (series.getData().contains(item)) {
        return series;
      }
    }
    // Null means the item belongs to no series.
    return null;
  }

  public boolean isZoomInEnabled() {
    return zoomInEnabled;
  }

  public void setZoomInEnabled(boolean zoomInEnabled) {
    this.zoomInEnabled = zoomInEnabled;
  }

  public Pane getChartChildrenParent() {
    return (Pane) chartChildrenParent;
  }

  public double translateChartChildrenToPlotChildrenX(double chartChildrenX) {
    return chartChildrenX - getPlotChildren().get(0).getParent().getLayoutX();
  }

  public double translateChartChildrenToPlotChildrenY(double chartChildrenY) {
    return chartChildrenY - getPlotChildren().get(0).getParent().getLayoutY();
  }

  public void setClosestDatapointFinder(ClosestDatapointFinder<X, Y> closestDatapointFinder) {
    this.closestDatapointFinder = closestDatapointFinder;
  }

  public X getZoomInStart() {
    return zoomInStart;
  }

  public X getZoomInEnd() {
    return zoomInEnd;
  }

  /**
   * Only clears the stored range; no event is fired.
   */
  public void onResetZoom() {
    this.zoomInStart = null;
    this.zoomInEnd = null;
  }

  /**
   * Lets code set the range and fire the same event a modifier-drag would.
   */
  public void setZoom(X zoomInStart, X zoomInEnd) {
    this.zoomInStart = zoomInStart;
    this.zoomInEnd = zoomInEnd;
    fireEvent(new AxisZoomInEvent<>(zoomInStart, zoomInEnd));
  }

  public void showBarrierLines(Y lowerBarrierValue, Y upperBarrierValue) {
    // Grid lines and alternating fills are hidden so they do not mix with the barrier band.
    setVerticalGridLinesVisible(false);
    setHorizontalGridLinesVisible(false);
    setAlternativeColumnFillVisible(false);
    setAlternativeRowFillVisible(false);
    this.lowerBarrierValue = lowerBarrierValue;
    this.upperBarrierValue = upperBarrierValue;

    // The nodes are created only once; repeated calls just update the values and request a new
    // layout.
    if (!hasBarrier) {
      upperBarrierLine = LineBuilder.create()
          .startX(0)
          .stroke(Color.color(0.1, 0.1, 0.1))
          .build();
      lowerBarrierLine = LineBuilder.create()
          .startX(0)
          .stroke(Color.color(0.1, 0.1, 0.1))
          .build();

      innerBarrierRectangle = RectangleBuilder.create()
          .x(0)
          .fill(Color.LIGHTGRAY)
          .blendMode(BlendMode.DARKEN)
          .build();

      getPlotChildren().addAll(upperBarrierLine, lowerBarrierLine, innerBarrierRectangle);
    }
    hasBarrier = true;
    // Positions are not set here; the requested layout runs layoutPlotChildren, which places the
    // barriers.
    requestLayout();
  }

  public void hideBarrierLines() {
    if (!hasBarrier)
      return;

    // Grid lines and fills are turned back on regardless of how they were set before
    // showBarrierLines.
    setVerticalGridLinesVisible(true);
    setHorizontalGridLinesVisible(true);
    setAlternativeColumnFillVisible(true);
    setAlternativeRowFillVisible(true);
    lowerBarrierValue = null;
    upperBarrierValue = null;
    getPlotChildren().removeAll(upperBarrierLine, lowerBarrierLine, innerBarrierRectangle);

    upperBarrierLine = null;
    lowerBarrierLine = null;
    innerBarrierRectangle = null;
    hasBarrier = false;
  }

  public interface HighlightChangedCallback<X, Y> {
    /**
     * deltaText is the on-chart label the implementation may rewrite; start and end are the points
     * at the press value and at the current drag value.
     */
    void onHighlightedSelectionChanged(Text deltaText, List<XYChart.Data<X, Y>> start, List<XYChart.Data<X, Y>> end);
  }

  public interface ClosestDatapointFinder<X, Y> {
    /**
     * Returns the points to treat as lying at selectedXValue, across all series passed in.
     */
    List<XYChart.Data<X, Y>> determineClosestDataPoints(X selectedXValue, List<XYChart.Series<X, Y>> dataSerieses);
  }

  /**
   * Scans every point of every series and keeps those whose X value equals the given value, so the
   * result can hold several points per series or none.
   */
  public class DefaultClosestDatapointFinder<X, Y> implements ClosestDatapointFinder<X, Y> {
    @Override
    public List<Data<X, Y>> determineClosestDataPoints(X value, List<Series<X, Y>> dataSerieses) {
      List<Data<X, Y>> matchingDataPoints = new ArrayList<>();
      for (Series<X, Y> series : dataSerieses) {
        for (Data<X, Y> dataPoint : series.getData()) {
          if (dataPoint.getXValue().equals(value))
            matchingDataPoints.add(dataPoint);
        }
      }
      return matchingDataPoints;
    }
  }
}
