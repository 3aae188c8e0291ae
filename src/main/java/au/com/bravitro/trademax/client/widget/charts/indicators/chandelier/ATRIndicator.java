/*
 * Supplies the ATR variant of the chandelier indicator for the lower chart. It reuses the parent's
 * parameter handling and its data request. Its highlight and title are labelled with the full
 * description from getMenuText rather than the short name. The ATR constant it returns drives both
 * the request type and the indicator type the parent chooses.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators.chandelier;

import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.domain.types.ChandelierTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;
import au.com.bravitro.trademax.client.widget.charts.HighlightExtraData;
import au.com.bravitro.trademax.client.widget.charts.SimpleHighlightExtraData;
import au.com.bravitro.trademax.client.widget.charts.indicators.AxisConfiguration;
import au.com.bravitro.trademax.client.widget.charts.indicators.LowerChartIndicator;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.beans.property.MapProperty;

public class ATRIndicator extends AbstractChandelierUpperIndicator implements LowerChartIndicator
{
    @Inject
    public ATRIndicator(IndicatorParameterDialogFactory parameterDialogFactory, Provider<ChartingContext> chartingContextProvider)
    {
        super(parameterDialogFactory, chartingContextProvider);
    }

    @Override
    protected HighlightExtraData createHighlightExtraData(ChartingDataItemProxy dataItemProxy, String styleClass,
            int seriesIndex) {
        // Unlike the parent, the label uses getMenuText, which is the chandelier type's
        // description, so a highlighted value reads as that description, a colon and the formatted
        // value.
        return new SimpleHighlightExtraData(this.getMenuText() + ": "
                + HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get()), styleClass);
    }

    @Override
    protected String getTitleText(MapProperty<String, String> params) {
        // Both parameters must hold integer strings, since parseInt throws on a missing or
        // non-numeric value; with period 14 and multiplier 3 the title is the description followed
        // by (14, 3).
        int period = Integer.parseInt(params.get("period"));
        int multiplier = Integer.parseInt(params.get("multiplier"));
        return String.format("%s (%d, %d)", this.getMenuText(), period, multiplier);
    }
    
    @Override
    protected ChandelierTypeProxy getChandelierType()
    {
        return ChandelierTypeProxy.ATR;
    }

    @Override
    public AxisConfiguration getYAxisConfiguration()
    {
        // No axis configuration is supplied here, and none for the barrier line below; callers
        // receive null for both.
        return null;
    }

    @Override
    public BarrierLineConfig getBarrierLineConfiguration()
    {
        return null;
    }
    
}
