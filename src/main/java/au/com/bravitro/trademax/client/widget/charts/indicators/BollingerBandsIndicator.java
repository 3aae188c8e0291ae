/*
 * Defines the Bollinger Bands indicator, which draws two series, an upper and a lower band, from a
 * single charting context request. One "period" parameter, defaulting to 20, is read under the
 * same key by the request, the title and the edit dialog. The order of the series returned by the
 * request decides their labels: index 0 is shown as the upper band and every other index as the
 * lower band.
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

public class BollingerBandsIndicator extends AbstractMultiSeriesIndicator {

    public BollingerBandsIndicator(final IndicatorParameterDialogFactory parameterDialogFactory,
                                   final Provider<ChartingContext> chartingContextProvider) {
        super(parameterDialogFactory, chartingContextProvider);
    }

    @Override
    public ChartIndicatorType getIndicatorType() {
        return ChartIndicatorType.BOLLINGER_BANDS;
    }

    @Override
    public String getMenuText() {
        return "Bollinger Bands";
    }

    @Override
    public final MapProperty<String, String> getDefaultParams() {
        // A fresh map on each call keeps one chart's edits separate from the defaults handed to
        // the next.
        MapProperty<String, String> defaults = new SimpleMapProperty<>(FXCollections.observableHashMap());
        defaults.put("period", "20");
        return defaults;
    }

    @Override
    public int getNumberOfSerieses() {
        // Must agree with the two labels chosen in createHighlightExtraData.
        return 2;
    }

    @Override
    protected Request<List<List<ChartingDataItemProxy>>> retrieveRequest(
            final String securityCode, final Date from, final Date to,
            final MapProperty<String, String> params) {
        // A missing or non-numeric period throws NumberFormatException. The trailing 2 is passed
        // through unchanged, and no parameter edits it.
        int period = Integer.parseInt(params.get("period"));
        return getChartingContext().getBollingerBands(securityCode, from, to, period, 2);
    }

    @Override
    protected String getTitleText(final MapProperty<String, String> params) {
        Integer period = Integer.parseInt(params.get("period"));
        // With the default parameters the title reads "Bollinger (20)".
        return String.format("Bollinger (%d)", period);
    }

    @Override
    protected void editParameters(final MapProperty<String, String> params) {
        getParameterDialogFactory()
                .createDialog("Bollinger Bands", params)
                .addEditableParameter("Period", "period")
                .show();
    }

    @Override
    protected HighlightExtraData createHighlightExtraData(final ChartingDataItemProxy dataItemProxy,
                                                          final String styleClass, final int seriesIndex) {
        // Only index 0 is labelled upper, so any other index, not just 1, falls to the lower
        // label; a value of 25.5 at index 1 yields "BB Lower: " followed by the formatter's
        // rendering of 25.5.
        if (seriesIndex == 0) {
            return new SimpleHighlightExtraData("BB Upper: " + HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get()), styleClass);
        } else {
            return new SimpleHighlightExtraData("BB Lower: " + HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get()), styleClass);
        }
    }
}
