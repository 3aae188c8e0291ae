/*
 * Immutable event value that wraps a single account id, stored as given without a null check.
 */
package au.com.bravitro.trademax.client.summit.event;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;

public class SummitSelectAccountEvent {

    private final AccountIdProxy accountId;

    public SummitSelectAccountEvent(AccountIdProxy accountId) {
        this.accountId = accountId;
    }

    public AccountIdProxy getAccountId() {
        return this.accountId;
    }

}
