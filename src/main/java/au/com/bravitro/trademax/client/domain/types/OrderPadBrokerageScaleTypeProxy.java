package au.com.bravitro.trademax.client.domain.types;

/**
 * The instruments a brokerage scale applies to.
 */
public enum OrderPadBrokerageScaleTypeProxy {
    EQUITIES, OPTIONS
}
