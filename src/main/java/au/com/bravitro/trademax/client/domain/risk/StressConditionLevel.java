package au.com.bravitro.trademax.client.domain.risk;

/**
 * What a stress test condition applies to, widest first.
 */
public enum StressConditionLevel {
    MARKET, INDUSTRY_GROUP, STOCK
}
