/*
 * Lets the user draw straight two-point lines on a MultiXYChart with the mouse and keeps them as
 * chart series. A press turns the pointer position into axis values and starts a temporary Line on
 * the plot layer, and drags move its end. A release replaces that Line with a two-point series
 * drawn by a LineSeriesPainter. firstPoint, secondPoint and currentLine hold the stroke in
 * progress between these events and are reset after each release, and drawn series can be exported
 * as plain DataPoint lists and rebuilt later.
 */
package au.com.bravitro.trademax.client.widget.charts;

import au.com.bravitro.trademax.client.widget.charts.painters.LineSeriesPainter;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.chart.XYChart;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Line;

public class LineDrawHandler<X,Y> implements EventHandler<MouseEvent> {
    /**
     * Holds only series created by this handler, so removeDrawnNodes takes these off the chart and
     * leaves the chart's other series in place.
     */
    private final List<XYChart.Series<X,Y>> freeHandSerieses = new ArrayList<>();
    private final MultiXYChart<X,Y> chart;
    private XYChart.Data<X,Y> firstPoint;
    private XYChart.Data<X,Y> secondPoint;
    private Line currentLine;

    public LineDrawHandler(MultiXYChart<X,Y> chart) {
        this.chart = chart;
    }

    /**
     * One instance handles all three event types, and unregister must be called on that same
     * instance because removeEventHandler matches the handler object that was added.
     */
    public void register() {
        chart.getChartChildrenParent().addEventHandler(MouseEvent.MOUSE_PRESSED, LineDrawHandler.this);
        chart.getChartChildrenParent().addEventHandler(MouseEvent.MOUSE_DRAGGED, LineDrawHandler.this);
        chart.getChartChildrenParent().addEventHandler(MouseEvent.MOUSE_RELEASED, LineDrawHandler.this);
    }

    public void unregister() {
        chart.getChartChildrenParent().removeEventHandler(MouseEvent.MOUSE_PRESSED, LineDrawHandler.this);
        chart.getChartChildrenParent().removeEventHandler(MouseEvent.MOUSE_DRAGGED, LineDrawHandler.this);
        chart.getChartChildrenParent().removeEventHandler(MouseEvent.MOUSE_RELEASED, LineDrawHandler.this);
    }

    public void removeDrawnNodes() {
        for (XYChart.Series<X,Y> freeHandSeries : freeHandSerieses) {
            chart.getData().remove(freeHandSeries);
        }
        freeHandSerieses.clear();
    }

    @Override
    public void handle(MouseEvent mouseEvent) {
        if (mouseEvent.getEventType() == MouseEvent.MOUSE_PRESSED) {
            //click down so clear any existing display lines and create a new one from the clicked point
            if (currentLine != null) {
                chart.getPlotChildren().remove(currentLine);
            }

            // Mouse coordinates are relative to the chart children parent, so they are moved into
            // plot space before the axes turn them into values.
            double x = chart.translateChartChildrenToPlotChildrenX(mouseEvent.getX());
            double y = chart.translateChartChildrenToPlotChildrenY(mouseEvent.getY());
            X valueX = chart.getXAxis().getValueForDisplay(x);
            Y valueY = chart.getYAxis().getValueForDisplay(y);

            // A press outside either axis range starts no line.
            if (!chart.getXAxis().isValueOnAxis(valueX)  || !chart.getYAxis().isValueOnAxis(valueY)) {
                return;
            }

            firstPoint = new XYChart.Data<>(valueX, valueY);
            // Turning the value back into a display position puts the start where the axis would
            // plot that value, so the preview lines up with the series added on release.
            double snappedX = chart.getXAxis().getDisplayPosition(valueX);
            double snappedY = chart.getYAxis().getDisplayPosition(valueY);
            currentLine = new Line();
            currentLine.setStartX(snappedX);
            currentLine.setStartY(snappedY);
            currentLine.getStyleClass().addAll("drawn-line", "chart-series-line");
            // The press position is used again here, so secondPoint starts equal to firstPoint and
            // a release without any drag still has both points, giving a zero-length series.
            setLineEndToMousePosition(mouseEvent);

            // Add the Drawn line onto the plot layer
            chart.getPlotChildren().add(currentLine);
        } else if (mouseEvent.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            if (currentLine != null) {
                setLineEndToMousePosition(mouseEvent);
            }
        } else if (mouseEvent.getEventType() == MouseEvent.MOUSE_RELEASED) {
            if (currentLine != null) {
                // The temporary Line is removed before the series is added, so only the painter's
                // rendering of the finished line stays on the plot.
                chart.getPlotChildren().remove(currentLine);
                setLineEndToMousePosition(mouseEvent);
                // If the release lands outside an axis range, secondPoint keeps the last in-range
                // end, from the press or from a drag.
                addSeries(firstPoint, secondPoint);

                currentLine = null;
                firstPoint = null;
                secondPoint = null;
            }
        }
    }

    private void addSeries(XYChart.Data<X, Y> firstPoint, XYChart.Data<X, Y> secondPoint) {
        ObservableList<XYChart.Data<X, Y>> seriesData = FXCollections.observableArrayList(firstPoint, secondPoint);
        XYChart.Series<X,Y> series = new XYChart.Series<>(seriesData);
        freeHandSerieses.add(series);

        chart.addSeries(series, new LineSeriesPainter("drawn-line"));
    }

    /**
     * Copies each drawn series, in drawing order, into a list of DataPoint holding only its x and
     * y values, for storage outside the chart.
     */
    List<List<DataPoint<X, Y>>> getRawFreeHandSerieses() {
        List<List<DataPoint<X, Y>>> rawSerieses = new ArrayList<>(freeHandSerieses.size());
        for (XYChart.Series<X,Y> freeHandSeries : freeHandSerieses) {
            List<DataPoint<X, Y>> rawSeries = new ArrayList<>(freeHandSeries.getData().size());
            for (XYChart.Data<X, Y> data : freeHandSeries.getData()) {
                rawSeries.add(new DataPoint<>(data.getXValue(), data.getYValue()));
            }
            rawSerieses.add(rawSeries);
        }
        return rawSerieses;
    }

    /**
     * Only the tracking list is cleared here and series already on the chart stay, so calling
     * removeDrawnNodes first takes the old drawn lines off.
     */
    void restoreFreeHandSerieses(List<List<DataPoint<X, Y>>> rawSerieses) {
        freeHandSerieses.clear();
        for (List<DataPoint<X,Y>> rawSeries : rawSerieses) {
            List<XYChart.Data<X, Y>> seriesData = new ArrayList<>(rawSeries.size());
            for (DataPoint<X, Y> rawDataPoint : rawSeries) {
                seriesData.add(new XYChart.Data<>(rawDataPoint.getX(), rawDataPoint.getY()));
            }
            XYChart.Series<X, Y> series = new XYChart.Series<>(FXCollections.observableArrayList(seriesData));
            chart.addSeries(series, new LineSeriesPainter("drawn-line"));

            freeHandSerieses.add(series);
        }
    }

    private void setLineEndToMousePosition(MouseEvent mouseEvent) {
        double x = chart.translateChartChildrenToPlotChildrenX(mouseEvent.getX());
        double y = chart.translateChartChildrenToPlotChildrenY(mouseEvent.getY());

        X valueX = chart.getXAxis().getValueForDisplay(x);
        Y valueY = chart.getYAxis().getValueForDisplay(y);

        // An end position outside an axis range leaves the previous end point and line end
        // unchanged.
        if (!chart.getXAxis().isValueOnAxis(valueX) || !chart.getYAxis().isValueOnAxis(valueY)) {
            return;
        }

        secondPoint = new XYChart.Data<>(valueX, valueY);

        double snappedX = chart.getXAxis().getDisplayPosition(valueX);
        double snappedY = chart.getYAxis().getDisplayPosition(valueY);
        currentLine.setEndX(snappedX);
        currentLine.setEndY(snappedY);
    }

    /**
     * Pair with final fields that getRawFreeHandSerieses and restoreFreeHandSerieses use in place
     * of XYChart.Data.
     */
    public static class DataPoint<X,Y> {
        private final X x;
        private final Y y;

        public DataPoint(X x, Y y) {
            this.x = x;
            this.y = y;
        }

        public X getX() {
            return x;
        }

        public Y getY() {
            return y;
        }
    }
}
