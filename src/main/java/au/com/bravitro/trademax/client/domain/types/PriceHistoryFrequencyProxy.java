package au.com.bravitro.trademax.client.domain.types;

/**
 * The interval of historical prices.
 */
public enum PriceHistoryFrequencyProxy {
    DAILY, WEEKLY, MONTHLY
}
