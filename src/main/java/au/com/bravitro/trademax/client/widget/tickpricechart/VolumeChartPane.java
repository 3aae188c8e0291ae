/*
 * Lays a volume chart under a top-left overlay row that shows the Y values of the chart's
 * highlighted points. The overlay ignores the mouse, so pointer input reaches the chart. The
 * listener rebuilds the label whenever the highlighted points change. The getters expose the chart
 * and both axes, and updateLeftTitleMargin moves the overlay horizontally.
 */
package au.com.bravitro.trademax.client.widget.tickpricechart;

import au.com.bravitro.trademax.client.widget.charts.MultiXYChart;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

public class VolumeChartPane extends StackPane {
  private final HBox highlightedInfoPane = new HBox();
  private MultiXYChart<Number, Number> chart;
  private final NumberAxis xAxis;
  private final NumberAxis yAxis;

  public VolumeChartPane() {
    highlightedInfoPane.setPrefHeight(USE_COMPUTED_SIZE);
    highlightedInfoPane.setAlignment(Pos.CENTER_LEFT);
    // Lets hover and clicks pass through the overlay to the chart beneath, which produces the
    // highlights.
    highlightedInfoPane.setMouseTransparent(true);
    highlightedInfoPane.setPrefHeight(USE_COMPUTED_SIZE);
    // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE. The StackPane therefore keeps the row at
    // its preferred height instead of stretching it over the whole chart.
    highlightedInfoPane.setMaxHeight(Double.NEGATIVE_INFINITY);
    StackPane.setMargin(highlightedInfoPane, new Insets(12.0, 10.0, 0.0, 65.0));
    StackPane.setAlignment(highlightedInfoPane, Pos.TOP_LEFT);
    
    xAxis = new NumberAxis();
    xAxis.setTickLabelsVisible(false);
    yAxis = new NumberAxis();
    chart = new MultiXYChart<Number, Number>(xAxis, yAxis);
    chart.setAnimated(false);
    chart.setMinWidth(0.0);
    chart.setMinHeight(50.0);

    // The chart comes first, so the overlay is drawn on top of it.
    getChildren().setAll(chart, highlightedInfoPane);

    chart.highlightedDataPointsProperty().addListener(new InvalidationListener() {
        @Override public void invalidated(Observable observable) {
          // The label is replaced on every change. Points of 120 and 45 give "Volume: 120 45 "
          // with a trailing space, and no points give just "Volume: ".
          highlightedInfoPane.getChildren().clear();
          StringBuilder sb = new StringBuilder("Volume: ");
          for (XYChart.Data<?, ?> highlightedItem : chart.highlightedDataPointsProperty().get()) {
            sb.append(highlightedItem.getYValue()).append(' ');
          }
          highlightedInfoPane.getChildren().add(new Label(sb.toString()));
        }
      });
  }

  public MultiXYChart<Number, Number> getChart() {
    return chart;
  }

  public NumberAxis getYAxis() {
    return yAxis;
  }

  public NumberAxis getXAxis() {
    return xAxis;
  }

  public void updateLeftTitleMargin(double newLeft) {
    // The margin set in the constructor always exists here, and only the left inset changes; top,
    // right and bottom stay the same.
    Insets margin = StackPane.getMargin(highlightedInfoPane);
    StackPane.setMargin(highlightedInfoPane,
        new Insets(margin.getTop(), margin.getRight(), margin.getBottom(), newLeft));
  }
}
