package au.com.bravitro.trademax.client.domain.types;

/**
 * How long an order stays in the market.
 */
public enum TimeValidityTypeProxy {
    GOOD_FOR_DAY, GOOD_TIL_CANCEL, DATE, IMMEDIATE_OR_CANCEL, FILL_OR_KILL
}
