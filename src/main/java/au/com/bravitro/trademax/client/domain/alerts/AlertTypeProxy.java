package au.com.bravitro.trademax.client.domain.alerts;

/**
 * The kind of an alert.
 */
public enum AlertTypeProxy {
    PRICE_VOLUME, COMPANY_NEWS
}
