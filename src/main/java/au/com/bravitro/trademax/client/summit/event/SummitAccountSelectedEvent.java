/*
 * Immutable event value pairing a selected account with an optional adviser code, where both
 * references are stored exactly as given, without any null checks.
 */
package au.com.bravitro.trademax.client.summit.event;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitAdviserCodeProxy;

public class SummitAccountSelectedEvent {

    private final AccountProxy account;
    private final SummitAdviserCodeProxy adviserCode;

    public SummitAccountSelectedEvent(AccountProxy account, SummitAdviserCodeProxy adviserCode) {
        this.account = account;
        this.adviserCode = adviserCode;
    }

    public SummitAccountSelectedEvent(AccountProxy account) {
        this(account, null);
    }
    
    public AccountProxy getAccount () {
        return this.account;
    }
    
    /**
     * Null whenever the event was built with the single-argument constructor.
     */
    public SummitAdviserCodeProxy getAdviserCode () {
        return this.adviserCode;
    }
}
