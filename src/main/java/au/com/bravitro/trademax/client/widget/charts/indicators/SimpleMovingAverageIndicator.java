/*
 * Defines an upper-chart indicator by handing UpperIndicatorProxy.SMA to the shared
 * upper-indicator base. It then overrides only its identity: the indicator type, a 20-period
 * default, the menu label and the short text "SMA".
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.domain.types.UpperIndicatorProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;

import com.google.inject.Provider;

public class SimpleMovingAverageIndicator extends AbstractUpperIndicator {
	
	public SimpleMovingAverageIndicator(IndicatorParameterDialogFactory parameterDialogFactory, Provider<ChartingContext> chartingContextProvider) {
		// The UpperIndicatorProxy constant here and the ChartIndicatorType returned below are
		// separate values, so changing one does not change the other.
		super(parameterDialogFactory, chartingContextProvider, UpperIndicatorProxy.SMA);
	}

	@Override
	public ChartIndicatorType getIndicatorType() {
		return ChartIndicatorType.SMA;
	}

	@Override
	protected int getDefaultPeriod() {
		return 20;
	}

	@Override
	public String getMenuText() {
		return "Simple Moving Average";
	}

	@Override
	protected String getShortText() {
		return "SMA";
	}
}
