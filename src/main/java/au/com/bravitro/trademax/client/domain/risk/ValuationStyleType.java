package au.com.bravitro.trademax.client.domain.risk;

/**
 * How a risk position is valued: premium paid up front, or futures style.
 */
public enum ValuationStyleType {
    EQUITY, FUTURES
}
