/*
 * Base for chandelier-type indicators that draw a single series. Each subclass only names its
 * ChandelierTypeProxy, and the menu text, short label, ChartIndicatorType and server request all
 * follow from it. Parameters travel as a string map under the keys period and multiplier. The map
 * is seeded by getDefaultParams, handed to an edit dialog, and parsed back to integers when the
 * title or the request is built, so both keys must always hold integer strings.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators.chandelier;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.domain.types.ChandelierTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;
import au.com.bravitro.trademax.client.widget.charts.HighlightExtraData;
import au.com.bravitro.trademax.client.widget.charts.SimpleHighlightExtraData;
import au.com.bravitro.trademax.client.widget.charts.indicators.AbstractSingleSeriesIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.ChartIndicatorType;

import com.google.inject.Provider;

import java.util.Date;
import java.util.List;

import javafx.beans.property.MapProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.collections.FXCollections;

public abstract class AbstractChandelierUpperIndicator extends AbstractSingleSeriesIndicator {

    protected AbstractChandelierUpperIndicator(IndicatorParameterDialogFactory parameterDialogFactory,
            Provider<ChartingContext> chartingContextProvider) {
        super(parameterDialogFactory, chartingContextProvider);

    }

    @Override
    protected HighlightExtraData createHighlightExtraData(ChartingDataItemProxy dataItemProxy, String styleClass,
            int seriesIndex) {
        return new SimpleHighlightExtraData(this.getShortText() + ": "
                + HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get()), styleClass);
    }

    @Override
    public final MapProperty<String, String> getDefaultParams() {
        MapProperty<String, String> defaults = new SimpleMapProperty<>(FXCollections.observableHashMap());
        defaults.put("period", Integer.toString(getDefaultPeriod()));
        defaults.put("multiplier", Integer.toString(getDefaultMultiplier()));
        return defaults;
    }

    protected int getDefaultPeriod() {
        return 14;
    }

    protected int getDefaultMultiplier() {
        return 3;
    }

    protected String getShortText() {
        return this.getChandelierType().getShortName();
    }

    @Override
    public ChartIndicatorType getIndicatorType() {
        // Maps the three known chandelier types one to one; any other constant falls out of the
        // switch and yields null, and a null type makes the switch itself throw.
        switch (this.getChandelierType()) {
        case CL:
            return ChartIndicatorType.CL;
        case CS:
            return ChartIndicatorType.CS;
        case ATR:
            return ChartIndicatorType.ATR;
        }
        return null;
    }

    @Override
    protected String getTitleText(MapProperty<String, String> params) {
        // Parses the same keys as retrieveRequest; with the defaults the title is the short name
        // followed by (14, 3).
        int period = Integer.parseInt(params.get("period"));
        int multiplier = Integer.parseInt(params.get("multiplier"));
        return String.format("%s (%d, %d)", this.getShortText(), period, multiplier);
    }

    @Override
    protected void editParameters(MapProperty<String, String> params) {
        // The dialog receives the map along with the keys period and multiplier, the same keys
        // that getTitleText and retrieveRequest read.
        this.getParameterDialogFactory().createDialog(getMenuText(), params).addEditableParameter("Period", "period")
                .addEditableParameter("Multiplier", "multiplier").show();
    }

    @Override
    public String getMenuText() {
        return this.getChandelierType().getDescription();
    }

    @Override
    protected Request<List<ChartingDataItemProxy>> retrieveRequest(String securityCode, Date from, Date to,
            MapProperty<String, String> params) {
        // A non-integer parameter throws here before any request is built; otherwise the parsed
        // integers and the subclass's chandelier type go straight to the charting context, which
        // supplies the series.
        int period = Integer.parseInt(params.get("period"));
        int multiplier = Integer.parseInt(params.get("multiplier"));
        return this.getChartingContext().getChandelier(securityCode, from, to, period, multiplier, this.getChandelierType());
    }

    /**
     * The single hook for subclasses; every label, indicator type and request in this class
     * follows from the constant returned here.
     */
    protected abstract ChandelierTypeProxy getChandelierType();
}
