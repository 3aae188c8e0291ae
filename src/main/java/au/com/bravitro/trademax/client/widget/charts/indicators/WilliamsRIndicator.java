/*
 * Declares a lower-chart indicator through the shared lower-indicator base. The constructor passes
 * the WILLIAMS_R chart type, and the overrides give the indicator type, the menu label and a
 * default period of 20.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.domain.types.LowerChartTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class WilliamsRIndicator extends AbstractLowerIndicator {
	@Inject
	public WilliamsRIndicator(IndicatorParameterDialogFactory parameterDialogFactory, Provider<ChartingContext> chartingContextProvider) {
		super(parameterDialogFactory, chartingContextProvider, LowerChartTypeProxy.WILLIAMS_R);
	}

	@Override
	public ChartIndicatorType getIndicatorType() {
		return ChartIndicatorType.WILLIAMS_R;
	}

	@Override
	public String getMenuText() {
		return "Williams R %";
	}

	@Override
	protected int getDefaultPeriod() {
		return 20;
	}

	@Override
	public BarrierLineConfig getBarrierLineConfiguration() {
		// Both barrier values are negative, -20 and -80.
		return new BarrierLineConfig(-20d, -80d);
	}
}
