/*
 * Wraps one back-office account as a suggest-box entry with the weight and top-hit flag set by the
 * account search. The weight is fixed when the entry is created; the top-hit flag and the weight
 * getter are package-private, so only code in this package ranks entries. The display text joins
 * the account source, number, type and name, and the replacement text is the bare account number.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AccountTypeIdProxy;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

public class BackOfficeAccountSuggestion implements Suggestion<AccountProxy> {

    private final AccountProxy accountProxy;
    private final float weight;
    private boolean topHit;

    public BackOfficeAccountSuggestion(AccountProxy accountProxy, float weight) {
        this.accountProxy = accountProxy;
        this.weight = weight;
    }

    float getWeight() {
        return weight;
    }

    void setTopHit(boolean topHit) {
        this.topHit = topHit;
    }

    @Override
    public String getSuggestionText() {
        AccountIdProxy accountId = accountProxy.getAccountId();
        AccountTypeIdProxy accountTypeId = accountProxy.getAccountTypeId();
        // Builds text such as "<source display name> <account number> [<account type>] <account
        // name>".
        return new StringBuilder().append(accountId.getAccountSource().getDisplayName()).append(" ").append(accountId.getAccountNumber()).
                append(" [").append(accountTypeId.getAccountType()).append("] ").append(accountProxy.getAccountName()).toString();
    }

    @Override
    public String getReplacementText() {
        // Returns null instead of failing when no account is wrapped.
        return accountProxy != null ? accountProxy.getAccountId().getAccountNumber() : null;
    }

    @Override
    public boolean isTopHit() {
        return topHit;
    }

    @Override
    public AccountProxy getUnderlyingObject() {
        return accountProxy;
    }
}
