/*
 * Categories into which MarketIdentifier constants are classified.
 */
package au.com.bravitro.trademax.client.marketdata.data;

/**
 * Market Group identifiers.
 */
public enum MarketGroup {
    EQUITY,
    OPTIONS,
    WARRANTS,
    INTEREST_RATE,
    INDEX,
    OTHER,
    PRACTICE
}
