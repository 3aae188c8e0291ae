package au.com.bravitro.trademax.client.domain.types;

/**
 * How a scan compares a value.
 */
public enum ComparisonTypeProxy {
    GREATER_THAN, LESS_THAN, EQUAL_TO
}
