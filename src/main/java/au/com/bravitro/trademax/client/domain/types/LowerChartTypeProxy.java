package au.com.bravitro.trademax.client.domain.types;

/**
 * The indicators drawn below a price chart.
 */
public enum LowerChartTypeProxy {
    AGGREGATED_VALUE_ON_VOLUME, MOMENTUM, ON_BALANCE_VOLUME, RELATIVE_STRENGTH_INDEX, WILLIAMS_R
}
