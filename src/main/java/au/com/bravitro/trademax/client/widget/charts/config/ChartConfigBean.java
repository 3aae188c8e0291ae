/*
 * Holds a chart's saved settings as plain fields so Gson can turn them into JSON and back.
 * ChartConfigSerializer fills it from a ChartContext before writing, and reads it back into a new
 * ChartContext. Indicator entries are kept as two ordered lists of IndicatorConfigBean: one for
 * indicators drawn on the price chart and one for lower charts.
 */
package au.com.bravitro.trademax.client.widget.charts.config;

import au.com.bravitro.trademax.client.domain.types.ChartResolutionTypeProxy;
import au.com.bravitro.trademax.client.widget.charts.ChartInterval;
import au.com.bravitro.trademax.client.widget.charts.ChartStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * JavaBean used to serialize and de-serialize the configuration of a {@link ChartContext}.
 */
public class ChartConfigBean  {
    
    /**
     * Gson reads and writes these fields directly, so each field name is its JSON key; renaming a
     * field means previously saved strings no longer fill it.
     */
    private ChartInterval chartInterval;
    /**
     * Gson builds this bean through its implicit no-argument constructor, so a key absent from the
     * JSON keeps these initial values: DAY resolution, empty indicator lists and a visible volume
     * chart.
     */
    private ChartResolutionTypeProxy chartResolution = ChartResolutionTypeProxy.DAY;
    private ChartStyle chartStyle;
    private boolean inComparisonMode;
    private boolean pricesAreOnlyClosingPrices;
    private List<IndicatorConfigBean> upperIndicators = new ArrayList<IndicatorConfigBean>();
    private List<IndicatorConfigBean> lowerCharts = new ArrayList<IndicatorConfigBean>();
    private boolean volumeChartVisible = true;

    public ChartInterval getChartInterval() {
        return chartInterval;
    }

    public void setChartInterval(ChartInterval chartInterval) {
        this.chartInterval = chartInterval;
    }

    public ChartResolutionTypeProxy getChartResolution() {
        return chartResolution;
    }

    public void setChartResolution(ChartResolutionTypeProxy chartResolution) {
        this.chartResolution = chartResolution;
    }

    public ChartStyle getChartStyle() {
        return chartStyle;
    }

    public void setChartStyle(ChartStyle chartStyle) {
        this.chartStyle = chartStyle;
    }

    public boolean isInComparisonMode() {
        return inComparisonMode;
    }

    public void setInComparisonMode(boolean inComparisonMode) {
        this.inComparisonMode = inComparisonMode;
    }

    public boolean isPricesAreOnlyClosingPrices() {
        return pricesAreOnlyClosingPrices;
    }

    public void setPricesAreOnlyClosingPrices(boolean pricesAreOnlyClosingPrices) {
        this.pricesAreOnlyClosingPrices = pricesAreOnlyClosingPrices;
    }

    /**
     * Returns the live list, not a copy; addUpperIndicator appends to this same list, and
     * setUpperIndicators swaps in the caller's list.
     */
    public List<IndicatorConfigBean> getUpperIndicators() {
        return upperIndicators;
    }

    public void addUpperIndicator(IndicatorConfigBean upperIndicator) {
        this.upperIndicators.add(upperIndicator);
    }

    public void setUpperIndicators(List<IndicatorConfigBean> upperIndicators) {
        this.upperIndicators = upperIndicators;
    }

    public List<IndicatorConfigBean> getLowerCharts() {
        return lowerCharts;
    }

    public void addLowerChart(IndicatorConfigBean lowerChart) {
        this.lowerCharts.add(lowerChart);
    }

    public void setLowerCharts(List<IndicatorConfigBean> lowerCharts) {
        this.lowerCharts = lowerCharts;
    }

    public boolean isVolumeChartVisible() {
        return volumeChartVisible;
    }

    public void setVolumeChartVisible(boolean volumeChartVisible) {
        this.volumeChartVisible = volumeChartVisible;
    }

    
}
