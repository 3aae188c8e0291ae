/*
 * Read-only identity of a stress test picture for an account: the test's id, its name and its
 * StressTestType.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface AccountStressTestPictureProxy extends BaseEntityProxy {
    Integer getStressTestId();
    String getStressTestName();
    StressTestType getStressTestType();
}
