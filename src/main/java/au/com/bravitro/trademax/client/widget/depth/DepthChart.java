/*
 * Draws buy and sell depth as vertical bars on a price axis. The factory builds the axes and the
 * private constructor registers the buy series and then the sell series, in that fixed order. Each
 * added data item gets a Bar node in the plot children. Layout then stretches each bar from its y
 * value down to the axis zero line and tags it with its series style. When an axis auto-ranges,
 * its range is rebuilt from every value in both series.
 */
package au.com.bravitro.trademax.client.widget.depth;

import au.com.bravitro.trademax.client.support.format.Formats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

public class DepthChart extends XYChart<Number,Number> {


    private final Series<Number,Number> buySeries = new Series<Number,Number>();
    private final Series<Number,Number> sellSeries = new Series<Number,Number>();

	/**
	 * Tick labels are only ever formatted, so the converter's parse direction throws.
	 */
	public static DepthChart create() {
        final NumberAxis xaxis = new NumberAxis();
        xaxis.setTickLabelFormatter(new StringConverter<Number>() {
            public String toString(final Number number) {
                return Formats.CURRENCY_FORMAT.format(number);
            }
            public Number fromString(final String s) {
                throw new UnsupportedOperationException("Not needed here");
            }
        });
        xaxis.setMinorTickCount(0);
        // Letting the range float keeps the price axis around the quoted prices instead of
        // stretching it down to zero.
        xaxis.setForceZeroInRange(false);
        xaxis.setTickLabelFill(Color.LIGHTGRAY);

        final NumberAxis yaxis = new NumberAxis();
        yaxis.setTickLabelFill(Color.LIGHTGRAY);

        return new DepthChart(xaxis, yaxis);
    }

    public Series<Number, Number> getBuySeries() {
        return buySeries;
    }

    public Series<Number, Number> getSellSeries() {
        return sellSeries;
    }

    private DepthChart(final Axis<Number> xaxis, final Axis<Number> yaxis) {
        super(xaxis, yaxis);
        getStyleClass().add("depthChart");
        // Order matters: layoutPlotChildren treats index 0 as buy and index 1 as sell.
        final ObservableList<Series<Number,Number>> chartSeries = FXCollections.observableArrayList();
        chartSeries.add(buySeries);
        chartSeries.add(sellSeries);
        setData(chartSeries);
        // With animation off, data changes are drawn at their new positions straight away.
        setAnimated(false);
    }

    @Override
    protected void dataItemAdded(final Series<Number, Number> series, final int itemIndex, final Data<Number, Number> item) {
        final Node bar = createBar(getData().indexOf(series), itemIndex, item);
        getPlotChildren().add(bar);
    }

    private Node createBar(final int seriesIndex, final int itemIndex, final Data<Number, Number> item) {
        // Reuses a Bar already attached to the item; any node set on a data item is assumed to be
        // a Bar, or the cast fails.
        Bar bar = (Bar) item.getNode();
        if ( bar == null ) {
            bar = new Bar( item);
            item.setNode(bar);
        }
        return bar;
    }

    public void dispose() {
        // Replacing each series' list with an empty one clears their bars while both series stay
        // registered, so layout can still index 0 and 1.
        getBuySeries().setData(FXCollections.<Data<Number, Number>>emptyObservableList());
        getSellSeries().setData(FXCollections.<Data<Number, Number>>emptyObservableList());
    }

    /**
     * A Group holding one Region; with child auto-sizing off, the Region keeps the size set in
     * update rather than being reset to its preferred size.
     */
    private static class Bar extends Group {
        private Region bar = new Region();

        private Bar(final Data<Number, Number> value) {
            setAutoSizeChildren(false);
            getChildren().add(bar);
        }

        public void update(final double totalHeight, final double yval, final double width, final String style) {
            // The region is centred on the group's origin and is totalHeight minus yval tall. For
            // example, with zero at 300 and the point at 120, it is 180 high and, with layoutY
            // 120, spans 120 to 300.
            bar.resizeRelocate(-width/2, 0, width, totalHeight - yval);
            // setAll leaves the region with only the given series style class.
            bar.getStyleClass().setAll(style);
        }
    }

    @Override
    protected void dataItemChanged(final Data<Number, Number> numberNumberData) {

    }

    @Override
    protected void dataItemRemoved(final Data<Number, Number> item, Series<Number, Number> numberNumberSeries) {
        final Bar bar = (Bar) item.getNode();
        // The bar leaves the plot first, then the base chart is told the item is no longer
        // displayed.
        getPlotChildren().remove(bar);
        removeDataItemFromDisplay(numberNumberSeries, item);

    }

    @Override
    protected void seriesAdded(final Series<Number, Number> numberNumberSeries, final int i) {

    }

    @Override

    protected void seriesRemoved(final Series<Number, Number> numberNumberSeries) {

    }

    /**
     * Collects x and y values only for axes that auto-range, walking every item of every series,
     * and hands each list to its axis to recompute the range.
     */
    @Override
    protected void updateAxisRange() {
        final Axis<Number> xa = getXAxis();
        final Axis<Number> ya = getYAxis();
        List<Number> xData = null;
        List<Number> yData = null;
        if(xa.isAutoRanging()) xData = new ArrayList<Number>();
        if(ya.isAutoRanging()) yData = new ArrayList<Number>();
        if(xData != null || yData != null) {
            for(final Series<Number, Number> series : getData()) {
                for(final Data<Number, Number> data: series.getData()) {
                    if(xData != null) xData.add(data.getXValue());
                    if(yData != null) yData.add(data.getYValue());
                }
            }
            if(xData != null) xa.invalidateRange(xData);
            if(yData != null) ya.invalidateRange(yData);
        }
    }

    @Override protected void layoutPlotChildren() {
        // Both series are set in the constructor, so indices 0 and 1 exist whenever data is
        // present.
        if (getData() == null) return;

        layoutSeries(getData().get(0), "depthBarBuy");
        layoutSeries(getData().get(1), "depthBarSell");
    }

    private void layoutSeries(final Series<Number, Number> series, final String style) {
        final Iterator<Data<Number, Number>> iter = getDisplayedDataIterator(series);
        while (iter.hasNext()) {
            final Data<Number, Number> item = iter.next();
            final double x = getXAxis().getDisplayPosition(getCurrentDisplayedXValue(item));
            final double y = getYAxis().getDisplayPosition(getCurrentDisplayedYValue(item));
            // The display position of zero is the baseline that every bar extends down to.
            final double height = getYAxis().getDisplayPosition(0);

            if ( getXAxis() instanceof NumberAxis ) {
                final NumberAxis xa = (NumberAxis) getXAxis();
                final double width = (xa.getDisplayPosition( xa.getTickUnit() ) * 0.90 );
            }
            
            final Bar bar = (Bar) item.getNode();
            // Bars use a fixed width of 6 pixels.
            bar.update(height, y, 6, style);
            // Because the region starts at minus half the width, a 6-pixel bar spans x-3 to x+3,
            // centred on its price.
            bar.setLayoutX(x);
            bar.setLayoutY(y);
        }
    }


}
