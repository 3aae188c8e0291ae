/*
 * Supplies the chart indicator catalogues to Guice. configure generates an
 * IndicatorParameterDialogFactory implementation, and two @Provides methods build the lower-chart
 * list and the list named upperIndicators. Each indicator is constructed by hand with that
 * generated factory and a Provider<ChartingContext>, so a ChartingContext is only obtained when an
 * indicator calls get(). Neither list is scoped, so each injection point asking for a named list
 * gets its own new list and new indicator objects.
 */
package au.com.bravitro.trademax.client.inject;

import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;
import au.com.bravitro.trademax.client.widget.charts.indicators.AggregatedValueOnVolumeIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.BollingerBandsIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.CCIIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.ChaikinOscillatorIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.ChaikinVolatilityIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.ChartIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.ExponentialMovingAverageIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.FastStochasticsIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.KeltnerChannelIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.LowerChartIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.MacdIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.MomentumIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.OBVIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.PPOIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.RelativeStrengthIndexIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.SimpleMovingAverageIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.SlowStochasticsIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.WeightedMovingAverageIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.WilliamsRIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.chandelier.ATRIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.chandelier.ChandelierLongIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.chandelier.ChandelierShortIndicator;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Named;

import java.util.Arrays;
import java.util.List;

public class ChartingModule extends AbstractModule {
    @Override
    protected void configure() {
        // FactoryModuleBuilder generates the implementation of IndicatorParameterDialogFactory
        // when the injector is created. Both providers below take that factory as a parameter, so
        // without this install injector creation fails for them.
        install(new FactoryModuleBuilder().build(IndicatorParameterDialogFactory.class));
    }

    @Provides @Named("lowerChartIndicators") public List<LowerChartIndicator> lowerChartIndicators(
            final IndicatorParameterDialogFactory parameterDialogFactory,
            Provider<ChartingContext> chartingContextProvider)
    {
        // Arrays.asList gives a fixed-size list: set works, but add or remove throws
        // UnsupportedOperationException. The 13 elements keep the order written here.
        return Arrays.asList(
                new MomentumIndicator(parameterDialogFactory, chartingContextProvider),
                new RelativeStrengthIndexIndicator(parameterDialogFactory, chartingContextProvider),
                new ChaikinOscillatorIndicator(parameterDialogFactory, chartingContextProvider),
                new ChaikinVolatilityIndicator(parameterDialogFactory, chartingContextProvider),
                new MacdIndicator(parameterDialogFactory, chartingContextProvider),
                new FastStochasticsIndicator(parameterDialogFactory, chartingContextProvider),
                new SlowStochasticsIndicator(parameterDialogFactory, chartingContextProvider),
                new AggregatedValueOnVolumeIndicator(parameterDialogFactory, chartingContextProvider),
                new ATRIndicator(parameterDialogFactory, chartingContextProvider),
                new OBVIndicator(parameterDialogFactory, chartingContextProvider),
                new WilliamsRIndicator(parameterDialogFactory, chartingContextProvider),
                new CCIIndicator(parameterDialogFactory, chartingContextProvider),
                new PPOIndicator(parameterDialogFactory, chartingContextProvider)
        );
    }

    /**
     * Same pattern for the key List<ChartIndicator> named upperIndicators; the element type here
     * is ChartIndicator, not LowerChartIndicator.
     */
    @Provides @Named("upperIndicators") public List<ChartIndicator> upperIndicators(
            final IndicatorParameterDialogFactory parameterDialogFactory,
            Provider<ChartingContext> chartingContextProvider)
    {
        // Seven entries, also fixed-size. Adding an indicator means appending another constructor
        // call with the same two arguments.
        return Arrays.asList(
                new SimpleMovingAverageIndicator(parameterDialogFactory, chartingContextProvider),
                new WeightedMovingAverageIndicator(parameterDialogFactory, chartingContextProvider),
                new ExponentialMovingAverageIndicator(parameterDialogFactory, chartingContextProvider),
                new BollingerBandsIndicator(parameterDialogFactory, chartingContextProvider),
                new ChandelierShortIndicator(parameterDialogFactory, chartingContextProvider),
                new ChandelierLongIndicator(parameterDialogFactory, chartingContextProvider),
                new KeltnerChannelIndicator(parameterDialogFactory, chartingContextProvider)
        );
    }
}
