/*
 * Converts a ChartContext's settings to a JSON string and rebuilds a new ChartContext from such a
 * string, using ChartConfigBean and IndicatorConfigBean as the form Gson writes and reads. On the
 * way out, live indicator data is reduced to type, parameters and style classes. On the way back,
 * IndicatorFactory turns each stored type into an indicator, and fresh observable parameter maps
 * are built around the stored values. Types the factory cannot map are dropped, so a restored
 * context can hold fewer indicators than were saved.
 */
package au.com.bravitro.trademax.client.widget.charts.config;

import au.com.bravitro.trademax.client.widget.charts.ChartContext;
import au.com.bravitro.trademax.client.widget.charts.indicators.ChartIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.IndicatorData;
import au.com.bravitro.trademax.client.widget.charts.indicators.LowerChartData;
import au.com.bravitro.trademax.client.widget.charts.indicators.LowerChartIndicator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import javafx.beans.property.MapProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Serializes/de-serializes the configuration state of a {@link ChartContext}.
 */
@Singleton
public class ChartConfigSerializer {
    
    /**
     * Resolves stored indicator types back into indicator instances; only deserializeChartContext
     * uses it.
     */
    private final IndicatorFactory indicatorFactory;

    @Inject
    public ChartConfigSerializer(IndicatorFactory indicatorFactory) {
        this.indicatorFactory = indicatorFactory;
    }

    @Nonnull 
    public String serializeChartContext(@Nonnull ChartContext chartContext) {
        ChartConfigBean chartConfigBean = new ChartConfigBean();
        
        chartConfigBean.setChartInterval(chartContext.getChartInterval());
        chartConfigBean.setChartResolution(chartContext.getChartResolution());
        chartConfigBean.setChartStyle(chartContext.getCurrentChartStyle());
        chartConfigBean.setInComparisonMode(chartContext.isInComparisonMode());
        chartConfigBean.setPricesAreOnlyClosingPrices(chartContext.isPricesAreOnlyClosingPrices());
        chartConfigBean.setVolumeChartVisible(chartContext.isVolumeChartVisible());
        
        // Upper indicators and lower charts are copied in iteration order, and the bean's lists
        // keep that order, so restoring adds them back in the same sequence. LowerChartData is
        // accepted by IndicatorConfigBean's IndicatorData constructor, so both kinds share one
        // entry format.
        for (IndicatorData indicatorData: chartContext.getUpperIndicators()) {
            chartConfigBean.addUpperIndicator(new IndicatorConfigBean(indicatorData));
        }
        
        for (LowerChartData lowerChartData: chartContext.getLowerCharts()) {
            chartConfigBean.addLowerChart(new IndicatorConfigBean(lowerChartData));
        }
        
        Gson gson = new GsonBuilder().create();
        return gson.toJson(chartConfigBean);
    }
    
    @Nonnull
    public ChartContext deserializeChartContext(@Nullable String chartConfigString) {
        ChartContext chartContext = new ChartContext();
        // A null string yields a ChartContext in its own default state rather than an error.
        if (chartConfigString == null) {
            return chartContext;
        }
        Gson gson = new GsonBuilder().create();
        ChartConfigBean configBean = gson.fromJson(chartConfigString, ChartConfigBean.class);
        
        chartContext.setChartInterval(configBean.getChartInterval());
        chartContext.setChartResolution(configBean.getChartResolution());
        chartContext.setCurrentChartStyle(configBean.getChartStyle());
        chartContext.setInComparisonMode(configBean.isInComparisonMode());
        chartContext.setPricesAreOnlyClosingPrices(configBean.isPricesAreOnlyClosingPrices());
        chartContext.setVolumeChartVisible(configBean.isVolumeChartVisible());
        
        for (IndicatorConfigBean upperIndicatorConfig: configBean.getUpperIndicators()) {
            ChartIndicator chartIndicator = indicatorFactory.createUpperChartIndicator(upperIndicatorConfig.getIndicatorType());
            // The factory returns null for an unmapped type after logging a warning; such entries
            // are skipped rather than failing the whole restore.
            if (chartIndicator != null) {
                // The stored map is copied into a new observable map, so the restored indicator's
                // parameter property can be observed and edited without touching the bean.
                ObservableMap<String, String> params = FXCollections.observableHashMap();
                params.putAll(upperIndicatorConfig.getParameters());
                IndicatorData indicatorData = new IndicatorData(chartIndicator, 
                        new SimpleMapProperty<String, String>(params));
                indicatorData.setStyleClasses(upperIndicatorConfig.getStyleClasses());
                chartContext.addUpperIndicator(indicatorData);
            }
        }
        
        // Same steps as the upper loop, but through createLowerChartIndicator and LowerChartData.
        for (IndicatorConfigBean lowerChartConfig: configBean.getLowerCharts()) {
            LowerChartIndicator chartIndicator = indicatorFactory.createLowerChartIndicator(lowerChartConfig.getIndicatorType());
            if (chartIndicator != null) {
                ObservableMap<String, String> params = FXCollections.observableHashMap();
                params.putAll(lowerChartConfig.getParameters());
                LowerChartData indicatorData = new LowerChartData(chartIndicator, 
                        new SimpleMapProperty<String, String>(params));
                indicatorData.setStyleClasses(lowerChartConfig.getStyleClasses());
                chartContext.addLowerChart(indicatorData);
            }
        }
                
        return chartContext;
    }

}
