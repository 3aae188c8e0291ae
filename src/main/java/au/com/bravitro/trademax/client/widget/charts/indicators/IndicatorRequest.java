/*
 * Snapshots what an indicator fetch depends on: the chart's security code and date range, plus a
 * copy of the indicator's parameters. It can later tell whether that snapshot still matches the
 * live chart. equals and hashCode use only these four snapshot fields, not the context or
 * indicator references.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.widget.charts.ChartContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IndicatorRequest {

    private final String securityCode;
    private final Date from;
    private final Date to;
    private final Map<String, Object> indicatorParameters;

    private final ChartContext chartContext;
    private final IndicatorData indicatorData;

    public IndicatorRequest(ChartContext chartContext, IndicatorData indicatorData) {
        this.chartContext = chartContext;
        this.indicatorData = indicatorData;
        securityCode = chartContext.getSecurityCode();
        from = chartContext.getFrom();
        to = chartContext.getTo();
        // Copies the entries so later edits to the indicator's parameter map do not alter this
        // snapshot.
        indicatorParameters = new HashMap<>(indicatorData.getParameters());
    }

    public boolean isCurrent() {
        // Builds a fresh snapshot from the same live context and indicator and compares it field
        // by field with this one.
        IndicatorRequest currentState = new IndicatorRequest(chartContext, indicatorData);
        if (!currentState.equals(this)) return false;
        // Even with unchanged inputs, the request counts as current only while its indicator is
        // still on the chart. Lower chart data is looked up among the lower charts, and any other
        // data among the upper indicators.
        if (indicatorData instanceof LowerChartData) {
            return chartContext.getLowerCharts().contains((LowerChartData) indicatorData);
        }
        else {
            return chartContext.getUpperIndicators().contains(indicatorData);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndicatorRequest that = (IndicatorRequest) o;

        if (!from.equals(that.from)) return false;
        if (!indicatorParameters.equals(that.indicatorParameters)) return false;
        if (!securityCode.equals(that.securityCode)) return false;
        if (!to.equals(that.to)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = securityCode.hashCode();
        result = 31 * result + from.hashCode();
        result = 31 * result + to.hashCode();
        result = 31 * result + indicatorParameters.hashCode();
        return result;
    }
}
