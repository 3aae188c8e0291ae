/*
 * On Balance Volume indicator for a lower chart, built on AbstractLowerIndicator, with a title
 * that ignores its parameters and no parameter editing.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.domain.types.LowerChartTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.beans.property.MapProperty;

public class OBVIndicator extends AbstractLowerIndicator {

    @Inject
    public OBVIndicator(
            IndicatorParameterDialogFactory parameterDialogFactory,
            Provider<ChartingContext> chartingContextProvider) {
        super(parameterDialogFactory, chartingContextProvider, LowerChartTypeProxy.ON_BALANCE_VOLUME);
    }

    @Override public ChartIndicatorType getIndicatorType() {
        return ChartIndicatorType.ON_BALANCE_VOLUME;
    }

    @Override
    public String getMenuText() {
        return "On Balance Volume";
    }

    @Override protected int getDefaultPeriod() {
        // Returns 0 as the default period; the title and edit overrides below ignore the
        // parameters.
        return 0;
    }

    @Override protected String getTitleText(MapProperty<String, String> params) {
        // The title is always "On Balance Volume", whatever the parameters hold.
        return getMenuText();
    }

    /**
     * Empty, so asking to edit this indicator opens no dialog and leaves params unchanged.
     */
    @Override protected void editParameters(MapProperty<String, String> params) {}
}
