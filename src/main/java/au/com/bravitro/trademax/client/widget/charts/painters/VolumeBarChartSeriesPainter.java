/*
 * Draws one chart series as vertical volume bars, one bar node per data item. setSeries stores the
 * series and its index and creates a bar for each existing item, and dataItemAdded does the same
 * for a single item. createBar stores each bar on its item with setNode and reuses a bar that is
 * already there. plotChildren later sizes and places each displayed item's bar from the axis
 * positions, and removeSeries takes those nodes off the plot before calling
 * removeSeriesFromDisplay. A bar's style class comes from the item's extra value, or else from a
 * default colour style.
 */
package au.com.bravitro.trademax.client.widget.charts.painters;

import au.com.bravitro.trademax.client.widget.charts.ChartDateAxis;

import java.util.Iterator;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.layout.Region;

/**
 * Volume bar series painter.
 */
public class VolumeBarChartSeriesPainter<X, Y> extends AbstractSeriesPainter<X, Y> {

    private Series<X, Y> series;
    private int seriesIndex;
    private String defaultColorStyle;
    /**
     * Bar width in pixels, used when the x axis is not a ChartDateAxis.
     */
    private double defaultWidth = 10.0d;

    public VolumeBarChartSeriesPainter() {
        this(null);
    }

    public VolumeBarChartSeriesPainter(String defaultColorStyle) {
        this.defaultColorStyle = defaultColorStyle;
    }

    public void setDefaultWidth(double defaultWidth) {
        this.defaultWidth = defaultWidth;
    }

    private String getDefaultColorStyle() {
        // seriesIndex is read when a bar is created, so with no explicit style a bar in series 2
        // gets "default-color2".
        return defaultColorStyle == null ? "default-color" + seriesIndex : defaultColorStyle;
    }

    @Override
    public void dataItemAdded(int itemIndex, Data<X, Y> item) {
        Node bar = createBar(item, seriesIndex, itemIndex);
        getPlotChildren().add(bar);
    }

    @Override
    public void dataItemRemoved(Data<X, Y> item) {
        Bar bar = (Bar) item.getNode();
        getPlotChildren().remove(bar);
    }

    @Override
    public void dataItemChanged(Data<X, Y> item) {
    }

    @Override
    public void seriesChanged(int seriesIndex) {
    }

    @Override
    public void setSeries(Series<X, Y> series, int seriesIndex) {
        this.series = series;
        this.seriesIndex = seriesIndex;
        // Builds a bar for every item already in the series; createBar keeps the node of an item
        // that already has one.
        for (int j=0; j<series.getData().size(); j++) {
            Data<X, Y> item = series.getData().get(j);
            Node symbol = createBar(item, seriesIndex, j);
            getPlotChildren().add(symbol);
        }
    }

    @Override
    public void removeSeries() {
        Iterator<Data<X, Y>> iter = getDisplayedDataIterator(series);
        while (iter.hasNext()) {
            Data<X, Y> item = iter.next();
            if (item.getNode() != null) {
                getPlotChildren().remove(item.getNode());
            }
        }
        removeSeriesFromDisplay(series);
    }

    @Override
    public void plotChildren() {
        final Iterator<Data<X, Y>> iter = getDisplayedDataIterator(series);
        while (iter.hasNext()) {
            final Data<X, Y> item = iter.next();
            final double x = getXAxis().getDisplayPosition(item.getXValue());
            // Items whose x maps to negative infinity are skipped, so their bars keep their last
            // size and position.
            if (x != Double.NEGATIVE_INFINITY) {
                final double y = getYAxis().getDisplayPosition(item.getYValue());
                // The y axis zero position is the bar's base: Bar.update makes the bar totalHeight
                // minus y tall, so zero at 200 and y at 150 gives a 50-pixel bar from y down to
                // the base.
                final double height = getYAxis().getZeroPosition();
                double width = defaultWidth;
                if (getXAxis() instanceof ChartDateAxis) {
                    double catSpace = ((ChartDateAxis)getXAxis()).getCategorySpacing();
                    // We want to make the bar slightly narrower
                    double availableBarSpace = catSpace * 0.8;
                    // With a date axis the width follows the category spacing, so a spacing of 12
                    // gives 9.6, and it never drops below 1 pixel.
                    width = Math.max(1, availableBarSpace);
                }
                Bar bar = (Bar) item.getNode();
                if (bar != null) {
                    bar.update(height, y, width);
                    // relocate the bar
                    bar.setLayoutX(x);
                    bar.setLayoutY(y);
                }
            }
        }
    }

    private Node createBar(Data<X,Y> item, int seriesIndex, final int itemIndex) {
        Bar bar = (Bar) item.getNode();

        // check if bar has already been created
        if (bar == null) {
            String barStyleClass;
            if (item.getExtraValue() != null) {
                // An extra value must implement VolumeDataPointExtraValue, or this cast throws
                // ClassCastException.
                VolumeDataPointExtraValue extraValue = (VolumeDataPointExtraValue) item.getExtraValue();
                barStyleClass = extraValue.getBarStyleClass();
            }
            else {
                barStyleClass = getDefaultColorStyle();
            }
            bar = new Bar("simple-chart-bar", "series" + seriesIndex, "data" + itemIndex, barStyleClass);
            item.setNode(bar);
        }
        return bar;
    }

    /**
     * Internal utility class that
     * serves as the bar graphic for each data item.
     */
    private static class Bar extends Group {
        private final Region bar = new Region();

        private Bar(String... styleClasses){
            // Auto-sizing is off so the group does not resize the region to its preferred size,
            // and the size set by update stays.
            setAutoSizeChildren(false);
            getChildren().add(bar);
            bar.getStyleClass().addAll(styleClasses);
        }

        public void update(double totalHeight, double yval, double width) {
            bar.resizeRelocate(-width / 2, 0, width, totalHeight - yval);
        }
    }

    /**
     * Implemented by a data item's extra value to pick the bar's style class in place of the
     * default colour style.
     */
    public interface VolumeDataPointExtraValue {
        String getBarStyleClass();
    }
}
