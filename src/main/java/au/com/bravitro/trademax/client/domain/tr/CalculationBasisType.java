package au.com.bravitro.trademax.client.domain.tr;

/**
 * The figure a consensus estimate is shown by.
 */
public enum CalculationBasisType {
    CONSENSUS_MEAN, CONSENSUS_MEDIAN
}
