/*
 * Supplies a chart overlay that plots another security's daily closing prices as a percent-change
 * series. The security code and an index flag ("Y" or "N") are held in params by the four-argument
 * constructor, copied out as default parameters, and read back from the indicator data's
 * parameters when data is requested. retrieveData fetches closing prices for the chart's date
 * range, stores them as the single raw-data list, and builds the one series through
 * createSerieses. Replies to a superseded request are dropped. Equality and hashing depend only on
 * params.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.domain.types.ChartResolutionTypeProxy;
import au.com.bravitro.trademax.client.service.ChartingContext;
import au.com.bravitro.trademax.client.widget.charts.ChartContext;
import au.com.bravitro.trademax.client.widget.charts.ChartDataSeriesHelper;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.MapProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;

public class CompareWithSecurityIndicator implements ChartIndicator {
    private final Provider<ChartingContext> chartingContextProvider;
    private final ChartDataSeriesHelper dataSeriesHelper;
    /**
     * Holds the "securityCode" and "index" entries; it is the only state used by equals and
     * hashCode, so two indicators for the same code and flag compare equal.
     */
    private final Map<String, String> params;

    /**
     * Leaves params empty, so the default parameters are empty too. retrieveData then needs
     * "index" supplied elsewhere, because equalsIgnoreCase on a null lookup throws a
     * NullPointerException.
     */
    public CompareWithSecurityIndicator(Provider<ChartingContext> chartingContextProvider, ChartDataSeriesHelper dataSeriesHelper) {
        this.chartingContextProvider = chartingContextProvider;
        this.dataSeriesHelper = dataSeriesHelper;
        this.params = new HashMap<>();
    }

    public CompareWithSecurityIndicator(final Provider<ChartingContext> chartingContextProvider, ChartDataSeriesHelper dataSeriesHelper, final String securityCode, final boolean index) {
        this.chartingContextProvider = chartingContextProvider;
        this.dataSeriesHelper = dataSeriesHelper;
        this.params = new HashMap<>();
        this.params.put("securityCode", securityCode);
        // Stored as "Y" or "N"; retrieveData reads it back case-insensitively, so "y" also counts
        // as an index.
        this.params.put("index", index ? "Y" : "N");
    }

    @Override
    public ChartIndicatorType getIndicatorType() {
        return ChartIndicatorType.COMPARE_WITH_SECURITY;
    }

    @Override
    public String getMenuText() {
        return "";
    }

    @Override
    public MapProperty<String, String> getDefaultParams() {
        // Builds a new observable copy on each call, so edits to the returned map leave params and
        // the indicator's equality unchanged.
        MapProperty<String, String> defaults = new SimpleMapProperty<>(FXCollections.observableHashMap());
        defaults.putAll(params);
        return defaults;
    }

    @Override
    public void retrieveData(final ChartContext chartContext, final IndicatorData indicatorData, final Receiver<List<XYChart.Series<Date, Number>>> receiver) {
        final MapProperty<String, String> parameters = indicatorData.getParameters();
        final String securityCode = parameters.get().get("securityCode");
        final boolean isIndex = parameters.get().get("index").equalsIgnoreCase("Y");

        // Captured before the asynchronous call so the callback can tell whether a newer request
        // has replaced this one.
        final IndicatorRequest indicatorRequest = new IndicatorRequest(chartContext, indicatorData);
        final Date from = chartContext.getFrom();
        final Date to = chartContext.getTo();
        // Resolution is fixed at DAY; only the security code, date range and index flag vary
        // between requests.
        chartingContextProvider.get()
                .readOHLCDataClosingPrices(securityCode, from, to, ChartResolutionTypeProxy.DAY, isIndex)
                .fire(new AbstractRisReceiver<List<ChartingDataItemProxy>>() {
                    @Override
                    public void onSuccess(List<ChartingDataItemProxy> prices) {
                        // A stale result is discarded without calling the receiver, so an older
                        // reply cannot overwrite data from a newer request.
                        if (!indicatorRequest.isCurrent()) {
                            return;
                        }

                        // Wrapped as a one-element list so createSerieses finds the prices at
                        // rawData.get(0), matching getNumberOfSerieses returning 1.
                        indicatorData.setRawData(Collections.singletonList(prices));
                        // The series is built from the stored raw data, so a later rebuild from
                        // IndicatorData produces the same result.
                        receiver.onSuccess(createSerieses(indicatorData.getParameters(), indicatorData.getRawData(), indicatorData.getStyleClasses()));
                    }

                    @Override
                    public void onFailure(InvocationFailure failure) {
                        // Failures skip the isCurrent check, so even a superseded request reports
                        // its failure to the receiver.
                        receiver.onFailure(failure);
                    }
                });
    }

    @Override
    public Node createTitleNode(MapProperty<String, String> params, EventHandler<ActionEvent> removeHandler) {
        String securityCode = params.get("securityCode");
        final CompareWithSecurityTag tag = new CompareWithSecurityTag(securityCode);
        tag.setRemoveEventHandler(removeHandler);
        return tag;
    }

    @Override
    public int getNumberOfSerieses() {
        return 1;
    }

    @Override
    public List<XYChart.Series<Date, Number>> createSerieses(Map<String, String> params, List<List<ChartingDataItemProxy>> rawData, List<String> indicatorStyles) {
        String securityCode = params.get("securityCode");
        // Needs at least one raw-data list and one style class; an empty list for either throws
        // IndexOutOfBoundsException.
        final XYChart.Series<Date, Number> series = dataSeriesHelper.buildPercentChangeSeries(securityCode, rawData.get(0), indicatorStyles.get(0));
        return Collections.singletonList(series);
    }

    @Override
    public void destroyTitleNode(Node titleNode) {
        // nothing needs to happen here
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompareWithSecurityIndicator that = (CompareWithSecurityIndicator) o;

        if (!params.equals(that.params)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return params.hashCode();
    }
}
