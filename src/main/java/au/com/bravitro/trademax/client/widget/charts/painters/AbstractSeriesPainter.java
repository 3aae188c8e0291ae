/*
 * Keeps the chart a painter was attached to and forwards every helper call to it, so subclasses
 * reach plot nodes, axes, displayed data and series removal through one reference.
 */
package au.com.bravitro.trademax.client.widget.charts.painters;

import au.com.bravitro.trademax.client.widget.charts.MultiXYChart;

import java.util.Iterator;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;

/**
 * A painter's access to the chart it draws on: the plot's nodes, the axes and the data on display.
 */
public abstract class AbstractSeriesPainter<X, Y> implements SeriesPainter<X, Y> {

    /**
     * Stays null until setParentChart runs; any helper called before then throws
     * NullPointerException.
     */
    private MultiXYChart<X, Y> chart;

    @Override
    public void setParentChart(MultiXYChart<X, Y> chart) {
        this.chart = chart;
    }

    protected MultiXYChart<X, Y> getChart() {
        return chart;
    }

    protected ObservableList<Node> getPlotChildren() {
        return chart.getPlotChildren();
    }

    protected Axis<X> getXAxis() {
        return chart.getXAxis();
    }

    protected Axis<Y> getYAxis() {
        return chart.getYAxis();
    }

    /**
     * Iteration over displayed points and series removal are the chart's own work; a painter
     * reaches them only through these two calls.
     */
    protected Iterator<Data<X, Y>> getDisplayedDataIterator(Series<X, Y> series) {
        return chart.doGetDisplayedDataIterator(series);
    }

    protected void removeSeriesFromDisplay(Series<X, Y> series) {
        chart.doRemoveSeriesFromDisplay(series);
    }
}
