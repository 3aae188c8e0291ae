package au.com.bravitro.trademax.client.domain.types;

/**
 * The kinds of settings a user keeps on the server.
 */
public enum UserSettingsTypeProxy {
    CHART_LAYOUTS
}
