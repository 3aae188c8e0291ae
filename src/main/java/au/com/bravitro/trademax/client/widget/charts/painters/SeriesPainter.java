package au.com.bravitro.trademax.client.widget.charts.painters;

import au.com.bravitro.trademax.client.widget.charts.MultiXYChart;

import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;

/**
 * Draws one series of a {@link MultiXYChart}; the chart hands each change of the series to its
 * painter and asks every painter to place its nodes when it lays out its plot.
 */
public interface SeriesPainter<X, Y> {

    void setParentChart(MultiXYChart<X, Y> chart);

    void setSeries(Series<X, Y> series, int seriesIndex);

    void removeSeries();

    void seriesChanged(int seriesIndex);

    void dataItemAdded(int itemIndex, Data<X, Y> item);

    void dataItemRemoved(Data<X, Y> item);

    void dataItemChanged(Data<X, Y> item);

    void plotChildren();
}
