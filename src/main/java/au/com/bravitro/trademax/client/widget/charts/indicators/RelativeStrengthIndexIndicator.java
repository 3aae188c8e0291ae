/*
 * Declares a lower-chart indicator through the shared lower-indicator base. The constructor hands
 * over the RELATIVE_STRENGTH_INDEX chart type, and the overrides supply the indicator type, the
 * menu label, a default period of 14 and barrier lines at 30 and 70.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.domain.types.LowerChartTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class RelativeStrengthIndexIndicator extends AbstractLowerIndicator {
	@Inject
	public RelativeStrengthIndexIndicator(IndicatorParameterDialogFactory parameterDialogFactory, Provider<ChartingContext> chartingContextProvider) {
		super(parameterDialogFactory, chartingContextProvider, LowerChartTypeProxy.RELATIVE_STRENGTH_INDEX);
	}

	@Override
	public ChartIndicatorType getIndicatorType() {
		return ChartIndicatorType.RSI;
	}

	@Override
	public String getMenuText() {
		return "Relative Strength Index";
	}

	@Override
	protected int getDefaultPeriod() {
		return 14;
	}

	@Override
	public BarrierLineConfig getBarrierLineConfiguration() {
		return new BarrierLineConfig(30, 70);
	}
}
