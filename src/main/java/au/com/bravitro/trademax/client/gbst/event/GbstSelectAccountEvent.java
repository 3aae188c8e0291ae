/*
 * Carries only the id of an account to select, kept in a final field and returned by its getter as
 * given.
 */
package au.com.bravitro.trademax.client.gbst.event;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;

public class GbstSelectAccountEvent {

    private final AccountIdProxy accountId;

    public GbstSelectAccountEvent(AccountIdProxy accountId) {
        this.accountId = accountId;
    }

    public AccountIdProxy getAccountId() {
        return accountId;
    }
}
