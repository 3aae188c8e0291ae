package au.com.bravitro.trademax.client.widget.charts.painters;

/**
 * The open, close, high and low of a chart point that stands for a period.
 */
public class OhlcExtraValues {
    private final double open;
    private final double close;
    private final double high;
    private final double low;

    public OhlcExtraValues(double open, double close, double high, double low) {
        this.open = open;
        this.close = close;
        this.high = high;
        this.low = low;
    }

    public double getOpen() {
        return open;
    }

    public double getClose() {
        return close;
    }

    public double getHigh() {
        return high;
    }

    public double getLow() {
        return low;
    }
}
