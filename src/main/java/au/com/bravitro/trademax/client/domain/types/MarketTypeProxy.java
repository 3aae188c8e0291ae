package au.com.bravitro.trademax.client.domain.types;

/**
 * The markets an order history search can be limited to.
 */
public enum MarketTypeProxy {
    ASX, CXA
}
