/*
 * Defines the Commodity Channel Index indicator, a single series on a lower chart built from one
 * "period" parameter that defaults to 14. The period feeds the charting context request, the title
 * and the dialog under the same key, while the barrier lines stay fixed whatever the period. The
 * title uses the short name CCI, but the hover text uses the full menu text.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;
import au.com.bravitro.trademax.client.widget.charts.HighlightExtraData;
import au.com.bravitro.trademax.client.widget.charts.SimpleHighlightExtraData;

import com.google.inject.Provider;

import java.util.Date;
import java.util.List;

import javafx.beans.property.MapProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.collections.FXCollections;

public class CCIIndicator extends AbstractSingleSeriesIndicator implements LowerChartIndicator {

    public CCIIndicator(final IndicatorParameterDialogFactory parameterDialogFactory,
            final Provider<ChartingContext> chartingContextProvider) {
        super(parameterDialogFactory, chartingContextProvider);
    }

    @Override
    public ChartIndicatorType getIndicatorType() {
        return ChartIndicatorType.CCI;
    }

    @Override
    public String getMenuText() {
        return "Commodity Channel Index";
    }

    @Override
    public final MapProperty<String, String> getDefaultParams() {
        MapProperty<String, String> defaults = new SimpleMapProperty<>(FXCollections.observableHashMap());
        // Returned as a new map on each call, so edits to one chart's copy leave later defaults at
        // 14.
        defaults.put("period", "14");
        return defaults;
    }

    @Override
    protected Request<List<ChartingDataItemProxy>> retrieveRequest(
            final String securityCode, final Date from, final Date to,
            final MapProperty<String, String> params) {
        // parseInt throws NumberFormatException if the key is missing or holds something other
        // than a whole number, so no request is made.
        Integer period = Integer.parseInt(params.get("period"));
        return getChartingContext().getCCI(securityCode, from, to, period);
    }

    @Override
    protected String getTitleText(final MapProperty<String, String> params) {
        Integer period = Integer.parseInt(params.get("period"));
        // The defaults give the title "CCI (14)".
        return String.format("CCI (%d)", period);
    }

    @Override
    protected void editParameters(final MapProperty<String, String> params) {
        getParameterDialogFactory()
                .createDialog("CCI", params)
                .addEditableParameter("Period", "period")
                .show();
    }

    @Override
    protected HighlightExtraData createHighlightExtraData(final ChartingDataItemProxy dataItemProxy,
                                                          final String styleClass, final int seriesIndex) {
        // A value of 120 reads "Commodity Channel Index: " followed by the formatter's text for
        // 120; seriesIndex is ignored because there is only one series.
        return new SimpleHighlightExtraData(
                getMenuText() + ": " + HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get()),
                styleClass);
    }

    @Override
    public BarrierLineConfig getBarrierLineConfiguration() {
        // The barrier lines are fixed at +100 and -100 and do not change with the period.
        return new LowerChartIndicator.BarrierLineConfig(100.0, -100.0);
    }

    @Override
    public AxisConfiguration getYAxisConfiguration() {
        // Unlike the barrier lines, no y-axis configuration is supplied for this indicator.
        return null;
    }
}
