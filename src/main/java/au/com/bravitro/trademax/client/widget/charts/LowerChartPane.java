/*
 * Stacks a MultiXYChart of dates against numbers under an HBox that shows labels for the chart's
 * highlighted data points. Whenever the highlighted set changes, the HBox is emptied and refilled
 * with the node of each highlighted point whose extra value is a HighlightExtraData, in the set's
 * order. Points with any other extra value show nothing.
 */
package au.com.bravitro.trademax.client.widget.charts;

import java.util.Date;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * Lower chart of a split chart that contains a date axis.
 */
public class LowerChartPane extends StackPane {
    private final HBox highlightedInfoPane = new HBox();

    private MultiXYChart<Date, Number> chart;
    private final ChartDateAxis xAxis;
    private final NumberAxis yAxis;

    public LowerChartPane() {
        // Highlighted data pane positioning
        highlightedInfoPane.setPrefHeight(USE_COMPUTED_SIZE);
        highlightedInfoPane.setAlignment(Pos.CENTER_LEFT);
        // The labels are mouse transparent, so presses and drags over them reach the chart below.
        highlightedInfoPane.setMouseTransparent(true);
        highlightedInfoPane.setPrefHeight(USE_COMPUTED_SIZE);
        // Negative infinity is the value of Region.USE_PREF_SIZE, so the box's height is capped at
        // its preferred height and the StackPane cannot stretch it over the chart.
        highlightedInfoPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        // The insets are top 9, right 10, bottom 0 and left 65, and updateLeftTitleMargin replaces
        // only the left value.
        setMargin(highlightedInfoPane, new Insets(9, 10, 0, 65));
        setAlignment(highlightedInfoPane, Pos.TOP_LEFT);

        xAxis = new ChartDateAxis();
        xAxis.setTickLabelsVisible(false);
        yAxis = new NumberAxis();
        chart = new MultiXYChart<>(xAxis, yAxis);
        chart.setAnimated(false);
        chart.setMinWidth(0);
        chart.setMinHeight(50);
        getChildren().setAll(chart, highlightedInfoPane);

        chart.highlightedDataPointsProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                highlightedInfoPane.getChildren().clear();
                for (XYChart.Data<?, ?> highlightedItem : chart.highlightedDataPointsProperty().get()) {
                    if (highlightedItem.getExtraValue() != null && (highlightedItem.getExtraValue() instanceof HighlightExtraData)) {
                        HighlightExtraData extraData = (HighlightExtraData) highlightedItem.getExtraValue();
                        highlightedInfoPane.getChildren().add(extraData.getNode());
                    }
                }
            }
        });
    }

    public MultiXYChart<Date, Number> getChart() {
        return chart;
    }

    public NumberAxis getYAxis() {
        return yAxis;
    }

    public ChartDateAxis getXAxis() {
        return xAxis;
    }

    public void updateLeftTitleMargin(double newLeft) {
        Insets margin = getMargin(highlightedInfoPane);
        setMargin(highlightedInfoPane, new Insets(margin.getTop(), margin.getRight(), margin.getBottom(), newLeft));
    }
}
