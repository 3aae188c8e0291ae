/*
 * Event naming an account, optionally together with the stress-test risk picture it relates to.
 */
package au.com.bravitro.trademax.client.widget.risk.events;

import au.com.bravitro.trademax.client.domain.AccountProxy;

public class RiskAccountSelectedEvent {
    private final AccountProxy account;
    private final Integer stressTestRiskPictureId;

    /**
     * The one-argument form leaves stressTestRiskPictureId null, so receivers must cope with a
     * missing picture id.
     */
    public RiskAccountSelectedEvent(AccountProxy account) {
        this(account, null);
    }

    public RiskAccountSelectedEvent(AccountProxy account, Integer stressTestRiskPictureId) {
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
