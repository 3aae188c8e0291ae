/*
 * Enumerates the indicator kinds returned by getIndicatorType; for example, CCIIndicator reports
 * CCI and BollingerBandsIndicator reports BOLLINGER_BANDS.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

/**
 * An enum that defines chart indicator types.
 *
 */
public enum ChartIndicatorType {
    CHAIKIN_VOLATILITY, COMPARE_WITH_SECURITY, EMA, FAST_STOCHASTICS,
    MACD, MOMENTUM, RSI, AVV,
    SMA, SLOW_STOCHASTICS, WMA, BOLLINGER_BANDS,
    CHAIKIN_OSCILLATOR, CS, CL, ATR,
    ON_BALANCE_VOLUME, KELTNER_CHANNEL, CCI, PPO,
    WILLIAMS_R
}
