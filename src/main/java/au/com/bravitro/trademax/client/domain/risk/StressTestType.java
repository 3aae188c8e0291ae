package au.com.bravitro.trademax.client.domain.risk;

/**
 * Who defines a stress test: STEL, the user, or one of the two libraries.
 */
public enum StressTestType {
    STEL, USER, LIBRARY, LIBRARY_2
}
