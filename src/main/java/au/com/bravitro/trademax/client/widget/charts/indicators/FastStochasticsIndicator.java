/*
 * Defines the Fast Stochastics lower-pane indicator, which produces two series, %K and %D. Its
 * parameters kPeriod, dPeriod and maType are kept as strings. They are parsed again for each data
 * request and for each title, and the edit dialog works on the same three keys. The class also
 * fixes the value axis and the barrier lines used for the lower pane.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.domain.types.MovingAverageTypeProxy;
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

public class FastStochasticsIndicator extends AbstractMultiSeriesIndicator implements LowerChartIndicator {
    public FastStochasticsIndicator(IndicatorParameterDialogFactory parameterDialogFactory, Provider<ChartingContext> chartingContextProvider) {
        super(parameterDialogFactory, chartingContextProvider);
    }

    @Override
    public ChartIndicatorType getIndicatorType() {
        return ChartIndicatorType.FAST_STOCHASTICS;
    }

    @Override
    public String getMenuText() {
        return "Fast Stochastics";
    }

    @Override
    public int getNumberOfSerieses() {
        return 2;
    }

    @Override
    public final MapProperty<String, String> getDefaultParams() {
        MapProperty<String, String> defaults = new SimpleMapProperty<>(FXCollections.observableHashMap());
        defaults.put("kPeriod", "14");
        defaults.put("dPeriod", "14");
        defaults.put("maType", MovingAverageTypeProxy.SMA.name());
        return defaults;
    }

    @Override
    protected Request<List<List<ChartingDataItemProxy>>> retrieveRequest(String securityCode, Date from, Date to, MapProperty<String, String> params) {
        // Assumes numeric strings: a non-numeric period throws NumberFormatException, and an
        // unknown maType name throws IllegalArgumentException from valueOf.
        Integer kPeriod = Integer.parseInt(params.get().get("kPeriod"));
        Integer dPeriod = Integer.parseInt(params.get().get("dPeriod"));
        MovingAverageTypeProxy maType = MovingAverageTypeProxy.valueOf(params.get().get("maType"));
        return getChartingContext().readFastStochastics(securityCode, from, to, kPeriod, dPeriod, maType);
    }

    @Override
    protected String getTitleText(MapProperty<String, String> params) {
        Integer kPeriod = Integer.parseInt(params.get().get("kPeriod"));
        Integer dPeriod = Integer.parseInt(params.get().get("dPeriod"));
        MovingAverageTypeProxy maType = MovingAverageTypeProxy.valueOf(params.get().get("maType"));
        // With the defaults the text begins "Fast Stochastics (14,14," and is followed by the
        // moving-average type formatted with %s.
        return String.format("Fast Stochastics (%d,%d,%s)", kPeriod, dPeriod, maType);
    }

    @Override
    protected void editParameters(MapProperty<String, String> params) {
        // Passes the live params map and the same three keys. MA Type is offered as a choice among
        // the enum's values.
        getParameterDialogFactory()
                .createDialog("Fast Stochastics", params)
                .addEditableParameter("%K Periods", "kPeriod")
                .addEditableParameter("%D Periods", "dPeriod")
                .addEditableParameter("MA Type", "maType", MovingAverageTypeProxy.values())
                .show();
    }

    @Override
    protected HighlightExtraData createHighlightExtraData(ChartingDataItemProxy dataItemProxy, String styleClass, int seriesIndex) {
        // Series index 0 is labelled %K and any other index %D, which matches the two series this
        // indicator declares.
        if (seriesIndex == 0) {
            return new SimpleHighlightExtraData("%K: " + HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get()), styleClass);
        } else {
            return new SimpleHighlightExtraData("%D: " + HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get()), styleClass);
        }
    }

    @Override
    public AxisConfiguration getYAxisConfiguration() {
        // Fixed axis settings suited to stochastic values, which lie between 0 and 100.
        return new AxisConfiguration(0.0, 101.0, 25.0);
    }

    @Override
    public BarrierLineConfig getBarrierLineConfiguration() {
        // Barrier lines at 20 and 80, the usual oversold and overbought levels for stochastics.
        return new BarrierLineConfig(20.0, 80.0);
    }
}
