package au.com.bravitro.trademax.client.domain.types;

/**
 * The order types a client order can have.
 */
public enum ClientOrderTypeProxy {
    LIMIT, MARKET_TO_LIMIT, PEGGED_BEST_LIMIT, IMBALANCE, LIMIT_SWEEP, MARKET_TO_LIMIT_SWEEP, PEGGED_NEAR, PEGGED_MID,
    PEGGED_FAR, MARKET_ON_CLOSE, MARKET, DARK_LIMIT
}
