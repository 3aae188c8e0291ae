package au.com.bravitro.trademax.client.domain.types;

/**
 * How the brokerage of an order is given on the order pad: a scale, a value or a percentage.
 */
public enum BrokerageType {
    SCALE, VALUE, PERCENTAGE
}
