/*
 * Supplies the account requests for the shared back-office account search, routing each one to
 * either an access-permission or a trade-permission lookup on a BackOfficeAccountContext. Both
 * settings are read when each request is built, so changing them affects later searches only. The
 * list request asks for one result beyond the limit so the base class can set its "more" flag.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;

import com.google.inject.Provider;

import java.util.List;

public class BackOfficeAccountSuggestBoxSearch extends AbstractBackOfficeAccountSuggestBoxSearch {

    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
    /**
     * False by default, so searches use the trade-permission lookups unless this is switched on.
     */
    private boolean useAccountAccessPermission = false;
    /**
     * Stays null until the setter is called and is passed to the context unchanged on every
     * request.
     */
    private List<AccountSourceProxy> restrictedToAccountSources;

    public BackOfficeAccountSuggestBoxSearch(final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider) {
        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
    }

    public void setUseAccountAccessPermission(boolean useAccountAccessPermission) {
        this.useAccountAccessPermission = useAccountAccessPermission;
    }

    public void setRestrictedToAccountSources(List<AccountSourceProxy> restrictedToAccountSources) {
        this.restrictedToAccountSources = restrictedToAccountSources;
    }

    @Override
    protected Request<List<AccountProxy>> findAccounts(String query, int maxResults) {
        if (useAccountAccessPermission) {
            // maxResults + 1 lets the base class see that results were cut off and report more.
            return backOfficeAccountContextProvider.get().findAccountsWithAccessPermission(query, maxResults + 1, restrictedToAccountSources);
        } else {
            return backOfficeAccountContextProvider.get().findAccountsWithTradePermission(query, maxResults + 1, restrictedToAccountSources);
        }
    }

    @Override
    protected Request<AccountProxy> findAccount(String accountNumber) {
        if (useAccountAccessPermission) {
            return backOfficeAccountContextProvider.get().findAccountWithAccessPermission(accountNumber, restrictedToAccountSources);
        } else {
            return backOfficeAccountContextProvider.get().findAccountWithTradePermission(accountNumber, restrictedToAccountSources);
        }
    }
}
