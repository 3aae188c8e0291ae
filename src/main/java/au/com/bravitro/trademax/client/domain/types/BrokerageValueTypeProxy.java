package au.com.bravitro.trademax.client.domain.types;

/**
 * Whether a brokerage value is an amount or a percentage.
 */
public enum BrokerageValueTypeProxy {
    AMOUNT, PERCENTAGE
}
