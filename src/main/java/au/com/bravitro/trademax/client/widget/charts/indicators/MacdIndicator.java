/*
 * MACD indicator for a lower chart with a single series, with fast and slow periods that default
 * to 12 and 26 and are stored as strings. It parses them both for the charting request and for the
 * title. It edits both in the shared parameter dialog and labels highlighted points with its menu
 * text.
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

public class MacdIndicator extends AbstractSingleSeriesIndicator implements LowerChartIndicator {

    public MacdIndicator(IndicatorParameterDialogFactory parameterDialogFactory,
            Provider<ChartingContext> chartingContextProvider) {
        super(parameterDialogFactory, chartingContextProvider);
    }

    @Override public ChartIndicatorType getIndicatorType() {
        return ChartIndicatorType.MACD;
    }

    @Override public String getMenuText() {
        return "MACD";
    }

    @Override public final MapProperty<String,String> getDefaultParams() {
        // A new map is built on each call, so a caller can change the returned defaults without
        // affecting later calls.
        MapProperty<String,String> defaults = new SimpleMapProperty<>(FXCollections.<String, String>observableHashMap());
        defaults.put("fast", "12");
        defaults.put("slow", "26");
        return defaults;
    }

    @Override
    protected Request<List<ChartingDataItemProxy>> retrieveRequest(
            String securityCode, Date from, Date to, MapProperty<String, String> params) {
        Integer slow = Integer.parseInt(params.get("slow"));
        Integer fast = Integer.parseInt(params.get("fast"));
        // readMACD takes the slow period before the fast one, the reverse of the order in the
        // title.
        return getChartingContext().readMACD(securityCode, from, to, slow, fast);
    }

    @Override
    protected String getTitleText(MapProperty<String, String> params) {
        Integer slow = Integer.parseInt(params.get("slow"));
        Integer fast = Integer.parseInt(params.get("fast"));
        // With the defaults this gives "MACD (12,26)", fast period first.
        return String.format("MACD (%d,%d)", fast, slow);
    }

    @Override protected void editParameters(MapProperty<String,String> params) {
        // Both periods use the integer editor, so each saved value lies between 2 and 999; each
        // field is checked on its own.
        getParameterDialogFactory()
                .createDialog("MACD", params)
                .addEditableParameter("Fast period", "fast")
                .addEditableParameter("Slow period", "slow")
                .show();
    }

    @Override protected HighlightExtraData createHighlightExtraData(
            ChartingDataItemProxy dataItemProxy, String styleClass, int seriesIndex) {
        // A highlighted point shows as "MACD: " followed by the value formatted with
        // HIGHLIGHTED_VALUE_FORMATTER; the series index is not used.
        return new SimpleHighlightExtraData(
                getMenuText() + ": " + HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get()),
                styleClass);
    }

    @Override
    public AxisConfiguration getYAxisConfiguration() {
        return null;
    }

    @Override
    public LowerChartIndicator.BarrierLineConfig getBarrierLineConfiguration() {
        return null;
    }
}
