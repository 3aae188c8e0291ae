package au.com.bravitro.trademax.client.domain.types;

/**
 * The kinds of instrument a search can be limited to.
 */
public enum InstrumentType {
    EQUITY, ETF, INDEX, INTEREST_RATE, OPTION, WARRANT, TRACR
}
