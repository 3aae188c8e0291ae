package au.com.bravitro.trademax.client.domain.types;

/**
 * The interval of a chart bar.
 */
public enum ChartResolutionTypeProxy {
    MINUTE(true), DAY(false), WEEK(false), MONTH(false);

    private final boolean intraDay;

    ChartResolutionTypeProxy(final boolean intraDay) {
        this.intraDay = intraDay;
    }

    /** Whether a bar is shorter than a day. */
    public boolean isIntraDay() {
        return intraDay;
    }
}
