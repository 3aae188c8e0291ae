/*
 * Carries the account chosen by a selection, held in a final field that the constructor sets once
 * and the getter returns unchanged.
 */
package au.com.bravitro.trademax.client.gbst.event;

import au.com.bravitro.trademax.client.domain.AccountProxy;

public class GbstAccountSelectedEvent {

    private final AccountProxy account;

    public GbstAccountSelectedEvent(AccountProxy account) {
        this.account = account;
    }

    public AccountProxy getAccount() {
        return account;
    }
}
