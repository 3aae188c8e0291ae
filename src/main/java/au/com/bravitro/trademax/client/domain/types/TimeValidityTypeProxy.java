package au.com.bravitro.trademax.client.domain.types;

/**
 * How long an order stays in the market.
 */
public enum TimeValidityTypeProxy {
    IMMEDIATE_OR_CANCEL, FILL_OR_KILL, GOOD_FOR_DAY, DATE, GOOD_TIL_CANCEL
}
