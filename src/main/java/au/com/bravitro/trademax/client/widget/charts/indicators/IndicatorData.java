/*
 * Holds the state of one indicator placed on a chart: the indicator, its parameter map, one style
 * class per series, the fetched raw data, the built series and the title node. The indicator's
 * retrieveData stores raw data through the package-private setter, and reCreateSerieses rebuilds
 * the series from it. clearUiElements drops the series and title so ensureTitleNodeExists can
 * create them lazily again. Equality uses only the indicator and the parameter map contents, not
 * the data or UI state.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.property.MapProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;

public class IndicatorData {
    private final ChartIndicator chartIndicator;
    private final MapProperty<String, String> parameters;
    /**
     * Indexed by series number; getStyleClass throws if it holds fewer entries than the indicator
     * has series.
     */
    private List<String> styleClasses = new ArrayList<>();

    private List<List<ChartingDataItemProxy>> rawData = new ArrayList<>();
    private List<XYChart.Series<Date, Number>> serieses;
    private Node titleNode;

    public IndicatorData(ChartIndicator chartIndicator, MapProperty<String, String> parameters) {
        this.chartIndicator = chartIndicator;
        this.parameters = parameters;
    }

    public void addStylesClass(String styleClass) {
        this.styleClasses.add(styleClass);
    }

    public void setStyleClasses(List<String> styleClasses) {
        this.styleClasses = styleClasses;
    }

    public ChartIndicator getChartIndicator() {
        return chartIndicator;
    }

    public MapProperty<String, String> getParameters() {
        return parameters;
    }

    public List<XYChart.Series<Date, Number>> getSerieses() {
        // Never returns null, so callers can iterate before any series has been built.
        return serieses != null ? serieses : Collections.emptyList();
    }

    public void setSerieses(List<XYChart.Series<Date, Number>> serieses) {
        this.serieses = serieses;
    }

    public Node getTitleNode() {
        return titleNode;
    }

    public String getStyleClass(int seriesIndex) {
        return styleClasses.get(seriesIndex);
    }

    public List<String> getStyleClasses() {
        return styleClasses;
    }

    public void clearRawData() {
        // Replaces the list instead of clearing it, because setRawData may have stored an
        // immutable list such as Collections.singletonList, on which clear throws.
        rawData = new ArrayList<>();
    }

    /**
     * Package-private, so only indicators in this package can store fetched data.
     */
    void setRawData(List<List<ChartingDataItemProxy>> rawData) {
        this.rawData = rawData;
    }

    public List<List<ChartingDataItemProxy>> getRawData() {
        return rawData;
    }

    public void clearUiElements() {
        serieses = null;
        // The indicator releases the node before the reference is dropped; with no node present,
        // nothing is called.
        if (titleNode != null) {
            chartIndicator.destroyTitleNode(titleNode);
            titleNode = null;
        }
    }

    public void reCreateSerieses() {
        // Relies on rawData already holding lists in the shape the indicator expects. Called after
        // clearRawData, it passes an empty list, which CompareWithSecurityIndicator cannot index.
        serieses = chartIndicator.createSerieses(parameters, rawData, styleClasses);
    }

    public void ensureTitleNodeExists(final EventHandler<ActionEvent> removeHandler) {
        // Created once; a later call keeps the existing node and ignores the new removeHandler.
        if (titleNode == null) {
            titleNode = chartIndicator.createTitleNode(parameters, removeHandler);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndicatorData indicatorData = (IndicatorData) o;

        if (chartIndicator != null ? !chartIndicator.equals(indicatorData.chartIndicator) : indicatorData.chartIndicator != null)
            return false;
        // Compares the maps held by the properties rather than the property objects, so two
        // entries with equal contents match even though their MapProperty instances differ.
        if (parameters.get() != null ? !parameters.get().equals(indicatorData.parameters.get()) : indicatorData.parameters.get() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = chartIndicator != null ? chartIndicator.hashCode() : 0;
        // Combines the same two parts as equals, so equal objects share a hash code.
        result = 31 * result + (parameters.get() != null ? parameters.get().hashCode() : 0);
        return result;
    }
}
