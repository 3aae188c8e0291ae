package au.com.bravitro.trademax.client.domain.types;

/**
 * The side a settlement search covers.
 */
public enum BuySellTypeProxy {
    ALL, BUY, SELL
}
