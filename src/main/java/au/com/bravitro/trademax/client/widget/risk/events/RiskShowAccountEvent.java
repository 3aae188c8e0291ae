/*
 * Event asking for an account to be shown, optionally against a given stress-test risk picture id.
 */
package au.com.bravitro.trademax.client.widget.risk.events;

import au.com.bravitro.trademax.client.domain.AccountProxy;

public class RiskShowAccountEvent {
    private final AccountProxy account;
    private final Integer stressTestRiskPictureId;

    /**
     * Leaves stressTestRiskPictureId null when no picture id is given, so receivers must allow for
     * it.
     */
    public RiskShowAccountEvent(AccountProxy account) {
        this(account, null);
    }

    public RiskShowAccountEvent(AccountProxy account, Integer stressTestRiskPictureId) {
        this.account = account;
        this.stressTestRiskPictureId = stressTestRiskPictureId;
    }

    public AccountProxy getAccount() {
        return account;
    }

    public Integer getStressTestRiskPictureId() {
        return stressTestRiskPictureId;
    }
}
