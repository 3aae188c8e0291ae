/*
 * Supplies the two account lookups behind a suggest box that only offers accounts reachable under
 * the risk permission. The abstract base class turns the results into suggestions. Each call takes
 * a context from the provider rather than holding one.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;

import com.google.inject.Provider;

import java.util.List;

public class RiskBackOfficeAccountSuggestBoxSearch extends AbstractBackOfficeAccountSuggestBoxSearch {

    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;

    public RiskBackOfficeAccountSuggestBoxSearch(Provider<BackOfficeAccountContext> backOfficeAccountContextProvider) {
        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
    }

    @Override
    protected Request<List<AccountProxy>> findAccounts(String query, int maxResults) {
        // One row beyond maxResults is requested. In the searches below, that extra row is what
        // sets the "more" flag.
        return backOfficeAccountContextProvider.get().findAccountsWithAccessRiskPermission(query, maxResults + 1);
    }

    @Override
    protected Request<AccountProxy> findAccount(String accountNumber) {
        return backOfficeAccountContextProvider.get().findAccountWithRiskPermission(accountNumber);
    }
}
