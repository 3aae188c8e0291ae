/*
 * Defines the exponential moving average overlay by passing UpperIndicatorProxy.EMA to
 * AbstractUpperIndicator and supplying only its identity: the indicator type, a default period,
 * the menu text and the short label. Everything else comes from the base class.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.domain.types.UpperIndicatorProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;

import com.google.inject.Provider;

public class ExponentialMovingAverageIndicator extends AbstractUpperIndicator {
    public ExponentialMovingAverageIndicator(IndicatorParameterDialogFactory parameterDialogFactory, Provider<ChartingContext> chartingContextProvider) {
        super(parameterDialogFactory, chartingContextProvider, UpperIndicatorProxy.EMA);
    }

    @Override
    public ChartIndicatorType getIndicatorType() {
        return ChartIndicatorType.EMA;
    }

    @Override
    protected int getDefaultPeriod() {
        // Used when the indicator is first added, before the user has edited any parameters.
        return 20;
    }

    @Override
    public String getMenuText() {
        return "Exponential Moving Average";
    }

    @Override
    protected String getShortText() {
        return "EMA";
    }
}
