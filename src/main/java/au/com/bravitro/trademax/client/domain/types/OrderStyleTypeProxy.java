package au.com.bravitro.trademax.client.domain.types;

/**
 * How an order is worked.
 */
public enum OrderStyleTypeProxy {
    STANDARD, ADVISER_WORKING, BACK_OFFICE, OPERATOR_WORKING
}
