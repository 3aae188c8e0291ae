package au.com.bravitro.trademax.client.domain.tr;

/**
 * The length of the periods a consensus estimate covers.
 */
public enum RelativePeriodType {
    ANNUAL, INTERIM
}
