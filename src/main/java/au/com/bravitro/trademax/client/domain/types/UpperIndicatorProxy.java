package au.com.bravitro.trademax.client.domain.types;

/**
 * The moving averages drawn over a price chart.
 */
public enum UpperIndicatorProxy {
    SMA, EMA, WMA
}
