package au.com.bravitro.trademax.client.domain.types;

/**
 * Buy or sell.
 */
public enum SideTypeProxy {
    BUY, SELL
}
