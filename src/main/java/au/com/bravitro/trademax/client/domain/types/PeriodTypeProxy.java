package au.com.bravitro.trademax.client.domain.types;

/**
 * The periods a financial statement is reported for.
 */
public enum PeriodTypeProxy {
    FY("Annual"), HY("Half Yearly");

    private final String display;

    PeriodTypeProxy(final String display) {
        this.display = display;
    }

    public String getDisplay() {
        return display;
    }
}
