/*
 * Lists the chandelier exit indicators. Each has a short name and a longer description for
 * display; both are fixed when the constants are built and only read afterwards.
 */
package au.com.bravitro.trademax.client.domain.types;

/**
 * The chandelier exit indicators.
 */
public enum ChandelierTypeProxy {
    ATR("ATR", "Average True Range"), CL("CL", "Chandelier Long"), CS("CS", "Chandelier Short");

    private final String shortName;
    private final String description;

    ChandelierTypeProxy(final String shortName, final String description) {
        this.shortName = shortName;
        this.description = description;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }
}
