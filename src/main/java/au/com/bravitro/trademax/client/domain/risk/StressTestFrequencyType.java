package au.com.bravitro.trademax.client.domain.risk;

/**
 * How often a stress test is run.
 */
public enum StressTestFrequencyType {
    DAILY, HOURLY
}
