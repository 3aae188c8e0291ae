/*
 * Momentum indicator for a lower chart. It supplies AbstractLowerIndicator with the MOMENTUM lower
 * chart type, its indicator type, its menu label and a default period of 20.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.domain.types.LowerChartTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class MomentumIndicator extends AbstractLowerIndicator {

    @Inject
    public MomentumIndicator(
            IndicatorParameterDialogFactory parameterDialogFactory,
            Provider<ChartingContext> chartingContextProvider) {
        // LowerChartTypeProxy.MOMENTUM goes to the shared lower-indicator base and is paired with
        // ChartIndicatorType.MOMENTUM below.
        super(parameterDialogFactory, chartingContextProvider, LowerChartTypeProxy.MOMENTUM);
    }

    @Override public ChartIndicatorType getIndicatorType() {
        return ChartIndicatorType.MOMENTUM;
    }

    @Override public String getMenuText() {
        return "Momentum";
    }

    @Override
    protected int getDefaultPeriod() {
        return 20;
    }
}
