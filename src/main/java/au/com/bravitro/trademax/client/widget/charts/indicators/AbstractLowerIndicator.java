/*
 * Base for single-series lower-chart indicators driven by one integer "period" parameter, stored
 * as a decimal string in the parameter map. The period feeds the data request, the title text and
 * the parameter dialog. The fixed lowerChartType chooses which lower chart data the charting
 * context reads, and subclasses supply the default period.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.domain.types.LowerChartTypeProxy;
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

public abstract class AbstractLowerIndicator extends AbstractSingleSeriesIndicator implements LowerChartIndicator {
    
    private final LowerChartTypeProxy lowerChartType;

    protected AbstractLowerIndicator(IndicatorParameterDialogFactory parameterDialogFactory,
            Provider<ChartingContext> chartingContextProvider,
            LowerChartTypeProxy lowerChartType) {
        super(parameterDialogFactory, chartingContextProvider);
        this.lowerChartType = lowerChartType;
    }

    @Override
    public MapProperty<String, String> getDefaultParams() {
        MapProperty<String, String> defaults = new SimpleMapProperty<String, String>(
                FXCollections.<String, String>observableHashMap());
        // Each call builds a new map, so callers can edit their copy freely; for example, a
        // default period of 14 is stored as "14".
        defaults.put("period", Integer.toString(getDefaultPeriod()));
        return defaults;
    }

    @Override
    protected Request<List<ChartingDataItemProxy>> retrieveRequest(String securityCode, Date from, Date to,
            MapProperty<String, String> params) {
        // Integer.parseInt throws NumberFormatException when "period" is missing or not a whole
        // number, so the map must keep that key valid.
        return getChartingContext()
                .readLowerChartData(securityCode, from, to, 
                        Integer.parseInt(params.get("period")), lowerChartType);
    }
    
    protected abstract int getDefaultPeriod();
    
    @Override
    protected String getTitleText(MapProperty<String, String> params) {
        // For example, menu text "Momentum" with period "10" gives "Momentum (10)".
        return String.format("%s (%d)", getMenuText(), Integer.parseInt(params.get("period")));
    }

    @Override
    protected void editParameters(MapProperty<String, String> params) { 
        // The dialog exposes only the "period" key, labelled "Period".
        getParameterDialogFactory()
                .createDialog(getMenuText(), params)
                .addEditableParameter("Period", "period")
                .show();
    }
    
    @Override
    protected HighlightExtraData createHighlightExtraData(ChartingDataItemProxy dataItem, 
            String styleClass, int seriesIndex) {
        // The label pairs the menu text with the value formatted by "#0.###"; for example, with
        // menu text "Momentum", 12.34567 becomes "Momentum: 12.346" and 0.5 becomes "Momentum:
        // 0.5".
        return new SimpleHighlightExtraData(
                getMenuText() + ": " + HIGHLIGHTED_VALUE_FORMATTER.format(dataItem.valueProperty().get()), 
                styleClass);
    }
    
    @Override
    public AxisConfiguration getYAxisConfiguration() {
        return null;
    }

    @Override
    public BarrierLineConfig getBarrierLineConfiguration() {
        return null;
    }

}
