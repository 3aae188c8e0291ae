/*
 * Keltner Channel indicator drawn as two series. It parses its three string parameters into an EMA
 * period, an ATR period and a decimal multiplier, both for the charting request and for the title.
 * It edits the parameters through the shared parameter dialog and labels highlighted points as the
 * upper or lower band.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;
import au.com.bravitro.trademax.client.widget.charts.HighlightExtraData;
import au.com.bravitro.trademax.client.widget.charts.SimpleHighlightExtraData;

import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javafx.beans.property.MapProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.collections.FXCollections;

public class KeltnerChannelIndicator extends AbstractMultiSeriesIndicator {

    public KeltnerChannelIndicator(IndicatorParameterDialogFactory parameterDialogFactory,
            Provider<ChartingContext> chartingContextProvider) {
        super(parameterDialogFactory, chartingContextProvider);
    }

    @Override public ChartIndicatorType getIndicatorType() {
        return ChartIndicatorType.KELTNER_CHANNEL;
    }

    @Override public String getMenuText() {
        return "Keltner Channels";
    }

    @Override public final MapProperty<String, String> getDefaultParams() {
        // A new map is built on each call, so a caller can change the returned defaults without
        // affecting later calls.
        MapProperty<String,String> defaults = new SimpleMapProperty<>(FXCollections.<String, String>observableHashMap());
        defaults.put("emaPeriod", "20");
        defaults.put("atrPeriod", "10");
        defaults.put("atrMultiplier", "2");
        return defaults;
    }

    @Override
    public int getNumberOfSerieses() {
        // Two series: index 0 is the upper band and index 1 the lower, matching the labels in
        // createHighlightExtraData.
        return 2;
    }

    @Override
    protected Request<List<List<ChartingDataItemProxy>>> retrieveRequest(
            String securityCode, Date from, Date to, MapProperty<String, String> params) {
        // A missing or malformed parameter makes the parsing throw NumberFormatException; the
        // multiplier is read as a BigDecimal, keeping its exact decimal form.
        int emaPeriod = Integer.parseInt(params.get("emaPeriod"));
        int atrPeriod = Integer.parseInt(params.get("atrPeriod"));
        BigDecimal atrMultiplier = new BigDecimal(params.get("atrMultiplier"));
        return getChartingContext().getKeltnerChannel(securityCode, from, to,
                emaPeriod, atrPeriod, atrMultiplier);
    }

    @Override
    protected String getTitleText(MapProperty<String, String> params) {
        int emaPeriod = Integer.parseInt(params.get("emaPeriod"));
        int atrPeriod = Integer.parseInt(params.get("atrPeriod"));
        BigDecimal atrMultiplier = new BigDecimal(params.get("atrMultiplier"));
        // With the defaults this gives "Keltner (20, 10, 2)"; %s prints the BigDecimal as it was
        // written.
        return String.format("Keltner (%d, %d, %s)", emaPeriod, atrPeriod, atrMultiplier);
    }

    @Override
    protected void editParameters(MapProperty<String, String> params) {
        // All three parameters use the integer editor, so values saved from the dialog are whole
        // numbers from 2 to 999, including the multiplier. show blocks until the dialog closes.
        getParameterDialogFactory()
                .createDialog("Keltner Channels", params)
                .addEditableParameter("EMA Period", "emaPeriod")
                .addEditableParameter("ATR Period", "atrPeriod")
                .addEditableParameter("ATR Multiplier", "atrMultiplier")
                .show();
    }

    @Override
    protected HighlightExtraData createHighlightExtraData(ChartingDataItemProxy dataItemProxy,
            String styleClass, int seriesIndex) {
        // Any series index other than 0 is labelled as the lower band.
        if (seriesIndex == 0) {
            return new SimpleHighlightExtraData(
                            "KC Upper: " + HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get()),
                            styleClass);
        }
        else {
            return new SimpleHighlightExtraData(
                            "KC Lower: " + HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get()),
                            styleClass);
        }
    }
}
