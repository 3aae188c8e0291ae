package au.com.bravitro.trademax.client.widget.charts.indicators;

/**
 * A fixed value axis: its lower and upper bound and the distance between its ticks.
 */
public class AxisConfiguration {
    private final double lowerBound;
    private final double upperBound;
    private final double tickUnit;

    public AxisConfiguration(double lowerBound, double upperBound, double tickUnit) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.tickUnit = tickUnit;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public double getUpperBound() {
        return upperBound;
    }

    public double getTickUnit() {
        return tickUnit;
    }
}
