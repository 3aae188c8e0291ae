/*
 * Provides a shared base for single-series indicators drawn on the price chart. Each one is
 * defined by a period and by an UpperIndicatorProxy fixed at construction. Subclasses supply only
 * a default period, a short label and their identity methods. From those, this class builds the
 * parameter map, the data request, the title, the edit dialog and the hover text. All of these
 * read the same "period" key, so that key name must stay identical in every method here.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.domain.types.UpperIndicatorProxy;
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

public abstract class AbstractUpperIndicator extends AbstractSingleSeriesIndicator {
    /**
     * Passed unchanged into the getSMA request, so subclasses that keep this retrieveRequest
     * differ only by this value.
     */
    private final UpperIndicatorProxy upperIndicator;

    protected AbstractUpperIndicator(
            final IndicatorParameterDialogFactory parameterDialogFactory,
            final Provider<ChartingContext> chartingContextProvider,
            final UpperIndicatorProxy upperIndicator) {
        super(parameterDialogFactory, chartingContextProvider);
        this.upperIndicator = upperIndicator;
    }

    @Override
    public final MapProperty<String, String> getDefaultParams() {
        // A new map is built on every call, so editing one chart's parameters never alters the
        // defaults handed out later; a default period of 20 yields {period=20}.
        MapProperty<String, String> defaults = new SimpleMapProperty<>(FXCollections.observableHashMap());
        defaults.put("period", Integer.toString(getDefaultPeriod()));
        return defaults;
    }

    protected abstract int getDefaultPeriod();

    protected abstract String getShortText();

    @Override
    protected Request<List<ChartingDataItemProxy>> retrieveRequest(
            final String securityCode, final Date from, final Date to,
            final MapProperty<String, String> params) {
        // A missing or non-numeric "period" makes parseInt throw NumberFormatException before any
        // request is built.
        int period = Integer.parseInt(params.get("period"));
        return getChartingContext().getSMA(securityCode, from, to, period, 0, upperIndicator);
    }

    @Override
    protected String getTitleText(final MapProperty<String, String> params) {
        int period = Integer.parseInt(params.get("period"));
        // With a short text of X and a period of 20, the title reads "X (20)".
        return String.format("%s (%d)", getShortText(), period);
    }

    @Override
    protected void editParameters(final MapProperty<String, String> params) {
        getParameterDialogFactory()
                .createDialog(getMenuText(), params)
                .addEditableParameter("Period", "period")
                .show();
    }

    @Override
    protected HighlightExtraData createHighlightExtraData(final ChartingDataItemProxy dataItemProxy,
            final String styleClass, final int seriesIndex) {
        return new SimpleHighlightExtraData(
                getShortText() + ": " + HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get()),
                styleClass);
    }
}
