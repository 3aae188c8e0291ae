/*
 * Chandelier short indicator. It returns the CS constant, from which the parent derives its
 * labels, its CS indicator type and the chandelier data request, and it keeps the parent's
 * defaults of period 14 and multiplier 3.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators.chandelier;

import au.com.bravitro.trademax.client.domain.types.ChandelierTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;

import com.google.inject.Provider;

public class ChandelierShortIndicator extends AbstractChandelierUpperIndicator {

    public ChandelierShortIndicator(IndicatorParameterDialogFactory parameterDialogFactory,
            Provider<ChartingContext> chartingContextProvider) {
        super(parameterDialogFactory, chartingContextProvider);

    }

    @Override
    protected ChandelierTypeProxy getChandelierType() {

        return ChandelierTypeProxy.CS;
    }

}
