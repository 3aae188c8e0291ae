/*
 * Defines a lower-chart indicator with no parameters that asks the charting context for the
 * aggregated value on volume series over a date range. Its parameter map is empty, its title is
 * its menu text, and its parameter editor opens nothing.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.domain.types.LowerChartTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Date;
import java.util.List;

import javafx.beans.property.MapProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.collections.FXCollections;

/**
 * Implements the "Aggregated Value / Volume" indicator
 */
public class AggregatedValueOnVolumeIndicator extends AbstractLowerIndicator {

    @Inject
    public AggregatedValueOnVolumeIndicator(
            final IndicatorParameterDialogFactory parameterDialogFactory,
            final Provider<ChartingContext> chartingContextProvider) {
        super(parameterDialogFactory, chartingContextProvider, LowerChartTypeProxy.AGGREGATED_VALUE_ON_VOLUME);
    }

    @Override
    protected int getDefaultPeriod() {
        return 0;
    }

    @Override
    public ChartIndicatorType getIndicatorType() {
        return ChartIndicatorType.AVV;
    }

    @Override
    public MapProperty<String, String> getDefaultParams() {
        // The map is empty and new on each call, so there is no "period" key and nothing in this
        // class parses one.
        return new SimpleMapProperty<>(FXCollections.observableHashMap());
    }

    @Override
    protected Request<List<ChartingDataItemProxy>> retrieveRequest(
            final String securityCode, final Date from, final Date to,
            final MapProperty<String, String> params) {
        // The params map is ignored here: the numeric argument is always 0, and the chart type is
        // the same constant passed to the superclass constructor.
        return getChartingContext().readLowerChartData(securityCode, from, to, 0, LowerChartTypeProxy.AGGREGATED_VALUE_ON_VOLUME);
    }

    @Override
    public String getMenuText() {
        return "Agg. Val/Vol";
    }

    @Override
    protected void editParameters(final MapProperty<String, String> params) {

    }

    @Override
    protected String getTitleText(final MapProperty<String, String> params) {
        // Title and menu share "Agg. Val/Vol" because there is no parameter to show.
        return getMenuText();
    }
}
