/*
 * Looks up the indicator implementation for a ChartIndicatorType among two injected lists, one for
 * upper indicators and one for lower charts. COMPARE_WITH_SECURITY gets a new instance on every
 * call. Every other lookup returns an entry from an injected list, so all charts using that type
 * share one object. A type with no match is logged as a warning and answered with null, which
 * callers must check.
 */
package au.com.bravitro.trademax.client.widget.charts.config;

import au.com.bravitro.trademax.client.service.ChartingContext;
import au.com.bravitro.trademax.client.widget.charts.ChartDataSeriesHelper;
import au.com.bravitro.trademax.client.widget.charts.indicators.ChartIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.ChartIndicatorType;
import au.com.bravitro.trademax.client.widget.charts.indicators.CompareWithSecurityIndicator;
import au.com.bravitro.trademax.client.widget.charts.indicators.LowerChartIndicator;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.List;
import java.util.logging.Logger;

/**
 * Maps a given ChartIndicatorType enum into a realized implementation of the
 * ChartIndicator interface.
 */
@Singleton
public class IndicatorFactory {
    
    private static final Logger logger = Logger.getLogger(IndicatorFactory.class.getName());
    private final List<LowerChartIndicator> lowerChartIndicators;
    private final List<ChartIndicator> upperIndicators;
    private final ChartDataSeriesHelper chartDataSeriesHelper;
    private final Provider<ChartingContext> chartingContextProvider;

    @Inject
    public IndicatorFactory(@Named("lowerChartIndicators") List<LowerChartIndicator> lowerChartIndicators,
                            @Named("upperIndicators") List<ChartIndicator> upperIndicators,
                            ChartDataSeriesHelper chartDataSeriesHelper,
                            Provider<ChartingContext> chartingContextProvider) {
        this.lowerChartIndicators = lowerChartIndicators;
        this.upperIndicators = upperIndicators;
        this.chartDataSeriesHelper = chartDataSeriesHelper;
        this.chartingContextProvider = chartingContextProvider;
    }
    
    /**
     * Returns the first list entry whose type matches; if two entries share a type, the later one
     * is never returned.
     */
    public ChartIndicator createUpperChartIndicator(ChartIndicatorType indicatorType) {
        if (indicatorType == ChartIndicatorType.COMPARE_WITH_SECURITY) {
            // Built per call with the charting context provider and series helper, so each
            // comparison indicator is its own object rather than a shared list entry.
            return new CompareWithSecurityIndicator(chartingContextProvider, chartDataSeriesHelper);
        }
        for (ChartIndicator candidateIndicator: upperIndicators) {
            if (candidateIndicator.getIndicatorType() == indicatorType) {
                return candidateIndicator;
            }
        }
        logger.warning("Unmapped indicator " + indicatorType);
        return null;
    }

    /**
     * Same first-match lookup as the upper case, with no per-call instance for any type.
     */
    public LowerChartIndicator createLowerChartIndicator(ChartIndicatorType indicatorType) {
        for (LowerChartIndicator candidateIndicator: lowerChartIndicators) {
            if (candidateIndicator.getIndicatorType() == indicatorType) {
                return candidateIndicator;
            }
        }
        logger.warning("Unmapped indicator " + indicatorType);
        return null;
    }

}
