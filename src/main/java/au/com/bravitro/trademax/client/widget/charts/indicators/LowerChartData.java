/*
 * Indicator data for a lower chart. It is created with style classes for a main series and three
 * further series and typed to return its LowerChartIndicator.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import java.util.Arrays;

import javafx.beans.property.MapProperty;

public class LowerChartData extends IndicatorData {

    public LowerChartData(LowerChartIndicator chartIndicator, MapProperty<String, String> parameters) {
        super(chartIndicator, parameters);
        setStyleClasses(Arrays.asList("main-series", "upper-series0", "upper-series1", "upper-series2"));
    }

    @Override public LowerChartIndicator getChartIndicator() {
        // The constructor only takes a LowerChartIndicator and passes it to the superclass, which
        // is what this cast expects back.
        return (LowerChartIndicator) super.getChartIndicator();
    }
}
