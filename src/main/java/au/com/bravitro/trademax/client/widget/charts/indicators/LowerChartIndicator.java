package au.com.bravitro.trademax.client.widget.charts.indicators;

/**
 * An indicator drawn in its own pane below the price chart. It may fix the pane's y axis and mark
 * two barrier levels (for example overbought and oversold) with lines.
 */
public interface LowerChartIndicator extends ChartIndicator {

    /**
     * @return the fixed y axis of the pane, or null to let the axis follow the data
     */
    AxisConfiguration getYAxisConfiguration();

    /**
     * @return the barrier levels to mark, or null for none
     */
    BarrierLineConfig getBarrierLineConfiguration();

    /**
     * Two barrier levels, given in either order.
     */
    class BarrierLineConfig {
        private final double lowerValue;
        private final double upperValue;

        public BarrierLineConfig(double value, double otherValue) {
            this.lowerValue = Math.min(value, otherValue);
            this.upperValue = Math.max(value, otherValue);
        }

        public double getLowerValue() {
            return lowerValue;
        }

        public double getUpperValue() {
            return upperValue;
        }
    }
}
