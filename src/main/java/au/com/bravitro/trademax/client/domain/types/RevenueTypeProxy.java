package au.com.bravitro.trademax.client.domain.types;

/**
 * How company revenue is broken down into segments.
 */
public enum RevenueTypeProxy {
    REVENUE_TYPE_GEOGRAPHY("Geography"), REVENUE_TYPE_BUSINESS("Business");

    private final String display;

    RevenueTypeProxy(final String display) {
        this.display = display;
    }

    public String getDisplay() {
        return display;
    }
}
