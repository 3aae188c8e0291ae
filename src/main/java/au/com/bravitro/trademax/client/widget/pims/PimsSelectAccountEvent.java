/*
 * Carries an AccountIdProxy, set once at construction.
 */
package au.com.bravitro.trademax.client.widget.pims;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;

public class PimsSelectAccountEvent {

  private final AccountIdProxy accountId;

  public PimsSelectAccountEvent(AccountIdProxy accountId) {
    this.accountId = accountId;
  }

  public AccountIdProxy getAccountId() {
    return accountId;
  }
}
