/*
 * Turns a typed query into weighted broker account suggestions, and resolves a typed account
 * number to a single account. Both use a back-office context obtained from the provider on each
 * call. findMatches fetches one more account than can be shown and scores each by how much of its
 * number and name the query covers as a prefix. It then sorts by that score and flags a single
 * clear leader as the top hit before capping the list. findExact builds a broker account id from
 * the query and reports the lookup result, or null when the lookup fails.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * {@link SuggestBoxSearch} which searches for a broker account given an account number or name.
 */
public class BrokerAccountSuggestBoxSearch implements SuggestBoxSearch<AccountProxy> {

    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;

    /**
     * Wraps one account with its match score. findMatches reads weight directly for its sort and
     * top-hit checks, and topHit stays false unless findMatches sets it after sorting.
     */
    public static class AccountSuggestion implements Suggestion<AccountProxy> {

        private final AccountProxy account;
        private final float weight;

        private boolean topHit;

        public AccountSuggestion(AccountProxy account, float weight) {
            this.account = account;
            this.weight = weight;
        }

        private void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

        @Override
        public String getSuggestionText() {
            // Shows the account number followed by " - " and the account name, while
            // getReplacementText puts only the number into the box.
            return new StringBuilder(String.valueOf(account.getAccountId().getAccountNumber())).append(
                    " - ").append(account.getAccountName()).toString();
        }

        @Override
        public String getReplacementText() {
            return account.getAccountId().getAccountNumber();
        }

        @Override
        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public AccountProxy getUnderlyingObject() {
            return account;
        }

    }

    public BrokerAccountSuggestBoxSearch(
            Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider) {
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
    }

    @Override
    public void findMatches(final String query, final int maxResults,
            final Callback<AccountProxy> callback) {
        // Requesting maxResults + 1 accounts lets the handler tell whether more exist than will be
        // shown.
        brokerBackOfficeContextProvider.get().findAccounts(query, maxResults + 1).fire(
                new AbstractReceiver<List<AccountProxy>>() {

                    @Override
                    public void onSuccess(List<AccountProxy> response) {
                        // establish weight which is closer to 1 for closer match to query
                        List<AccountSuggestion> suggestions = new ArrayList<AccountSuggestion>(
                                response.size());

                        for (AccountProxy account : response) {
                            float weight;
                            // Only the account number and name are lowercased for the prefix
                            // tests; the query is used as passed.
                            String accountNumber = account.getAccountId().getAccountNumber()
                                    .toLowerCase();
                            if (accountNumber.startsWith(query)) {
                                // Weight is the fraction of the number covered by the prefix, e.g.
                                // query "ab" against "abc123" gives 2/6, about 0.33.
                                weight = (float) query.length() / accountNumber.length();
                            } else {
                                weight = 0f;
                            }
                            if (account.getAccountName().toLowerCase().startsWith(query)) {
                                // A name prefix match adds its own fraction, so the sum can reach
                                // 2; e.g. a name "abbott" adds another 2/6, for about 0.67 in
                                // total.
                                weight += (float) query.length() / account.getAccountName().length();
                            }
                            suggestions.add(new AccountSuggestion(account, weight));
                        }

                        // sort descending by weight
                        Collections.sort(suggestions, new Comparator<AccountSuggestion>() {

                            @Override
                            public int compare(AccountSuggestion o1, AccountSuggestion o2) {
                                // The arguments are swapped so higher weights come first;
                                // Collections.sort is stable, so equal weights keep the order the
                                // context returned.
                                return Float.compare(o2.weight, o1.weight);
                            }

                        });

                        // set top hits if any
                        if (suggestions.size() == 1) {
                            suggestions.get(0).setTopHit(true);
                        } else if (suggestions.size() > 1
                                && suggestions.get(0).weight > suggestions.get(1).weight) {
                            suggestions.get(0).setTopHit(true);
                        }

                        // limit to display results
                        List<AccountSuggestion> cappedSuggestions = suggestions.subList(0, Math.min(
                                suggestions.size(), maxResults));

                        boolean more = suggestions.size() > maxResults;
                        callback.onSuggestionsReady(query, new Response<AccountProxy>(
                                BrokerAccountSuggestBoxSearch.this, cappedSuggestions, more));
                    }
                });
    }

    @Override
    public void findExact(final String query, final FindExactCallback<AccountProxy> callback) {
        // The query becomes the account number of a broker-source id, so this lookup needs an
        // exact id rather than a prefix.
        final AccountIdProxy accountId = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "",
                query);
        brokerBackOfficeContextProvider.get().findAccount(accountId)
                .fire(new AbstractReceiver<AccountProxy>() {

                    @Override
                    public void onSuccess(AccountProxy response) {
                        callback.onComplete(response);
                    }

                    @Override
                    public void onFailure(InvocationFailure failure) {
                        // Mapping failure to null means the callback is completed on both paths.
                        callback.onComplete(null);
                    }
                });
    }

}
