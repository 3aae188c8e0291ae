package au.com.bravitro.trademax.client.domain.alerts;

/**
 * The market value an alert condition watches.
 */
public enum AlertConditionTypeProxy {
    LAST_TRADED_PRICE, BID_PRICE, ASK_PRICE, OPEN_PRICE, VOLUME, NEWS
}
