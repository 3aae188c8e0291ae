/*
 * Keeps one Path node on the plot for its series; data changes only ask the chart for a new
 * layout, and on each layout plotChildren rebuilds the path from the displayed points, so the path
 * is never edited point by point.
 */
package au.com.bravitro.trademax.client.widget.charts.painters;

import java.util.Iterator;

import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

/**
 * Draws a series as one line through its points, in the order of the series' data.
 */
public class LineSeriesPainter<X, Y> extends AbstractSeriesPainter<X, Y> {

    private final Path line = new Path();
    private Series<X, Y> series;

    public LineSeriesPainter(String styleClass) {
        line.getStyleClass().addAll("chart-series-line", styleClass);
    }

    @Override
    public void setSeries(Series<X, Y> series, int seriesIndex) {
        this.series = series;
        getPlotChildren().add(line);
    }

    @Override
    public void removeSeries() {
        getPlotChildren().remove(line);
        removeSeriesFromDisplay(series);
    }

    @Override
    public void seriesChanged(int seriesIndex) {
    }

    @Override
    public void dataItemAdded(int itemIndex, Data<X, Y> item) {
        getChart().requestChartLayout();
    }

    @Override
    public void dataItemRemoved(Data<X, Y> item) {
        getChart().requestChartLayout();
    }

    @Override
    public void dataItemChanged(Data<X, Y> item) {
        getChart().requestChartLayout();
    }

    @Override
    public void plotChildren() {
        // Cleared first so each layout draws from scratch rather than appending to the last one.
        line.getElements().clear();
        Iterator<Data<X, Y>> items = getDisplayedDataIterator(series);
        while (items.hasNext()) {
            Data<X, Y> item = items.next();
            double x = getXAxis().getDisplayPosition(item.getXValue());
            double y = getYAxis().getDisplayPosition(item.getYValue());
            // Points with no finite screen position are skipped, and the line runs straight from
            // the previous kept point to the next one.
            if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y)) {
                continue;
            }
            // The first kept point starts the path: for positions (10,5), NaN, (30,7) the path is
            // MoveTo(10,5) then LineTo(30,7).
            line.getElements().add(line.getElements().isEmpty() ? new MoveTo(x, y) : new LineTo(x, y));
        }
    }
}
