package au.com.bravitro.trademax.client.domain.types;

/**
 * The kinds of moving average an indicator can use.
 */
public enum MovingAverageTypeProxy {
    SMA, EMA
}
