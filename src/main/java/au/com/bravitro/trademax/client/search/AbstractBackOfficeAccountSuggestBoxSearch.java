/*
 * Shared suggest-box search for back-office accounts, with subclasses supplying the two server
 * requests. findMatches fires the list request, scores each account by how much of its number and
 * name the query prefixes, sorts by that score, marks a clear winner and hands back at most
 * maxResults suggestions along with a flag saying more exist. findExact passes the single-account
 * response straight to the callback.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractBackOfficeAccountSuggestBoxSearch implements SuggestBoxSearch<AccountProxy> {

    /**
     * Both prefix checks run on lowercased values while the query itself is not lowercased here,
     * so a query holding uppercase letters can only score zero.
     */
    @Override
    public void findMatches(final String query, final int maxResults, final Callback<AccountProxy> callback) {
        findAccounts(query, maxResults).fire(new AbstractReceiver<List<AccountProxy>>() {

            @Override
            public void onSuccess(List<AccountProxy> response) {
                List<BackOfficeAccountSuggestion> suggestions = new ArrayList<>(response.size());
                for (AccountProxy accountProxy : response) {
                    AccountIdProxy accountId = accountProxy.accountIdProperty().getValue();
                    String accountNumberLower = accountId.getAccountNumber().toLowerCase();
                    float weight;
                    if (accountNumberLower.startsWith(query)) {
                        // Weight is the share of the field the query covers: query "ab" on account
                        // number "abc12" gives 2/5 = 0.4, and a name "Abbott" adds 2/6, for a
                        // total near 0.73.
                        weight = (float) query.length() / accountNumberLower.length();
                    } else {
                        weight = 0;
                    }
                    String accountName = accountProxy.accountNameProperty().get();
                    if ((accountName != null) && accountName.toLowerCase().startsWith(query)) {
                        weight += (float) query.length() / accountName.length();
                    }
                    suggestions.add(new BackOfficeAccountSuggestion(accountProxy, weight));
                }

                // Sorts in descending weight order; Collections.sort is stable, so accounts with
                // equal weight keep the order the server returned.
                Collections.sort(suggestions, new Comparator<BackOfficeAccountSuggestion>() {

                    @Override
                    public int compare(BackOfficeAccountSuggestion o1, BackOfficeAccountSuggestion o2) {
                        return Float.compare(o2.getWeight(), o1.getWeight());
                    }

                });

                // A top hit is marked only for a single result or when the first weight strictly
                // beats the second, so a tie at the top marks nothing.
                if (suggestions.size() == 1) {
                    suggestions.get(0).setTopHit(true);
                } else if ((suggestions.size() > 1) && (suggestions.get(0).getWeight() > suggestions.get(1).getWeight())) {
                    suggestions.get(0).setTopHit(true);
                }

                // The "more" flag works only if the request can return more than maxResults items,
                // which is why the subclass asks the server for maxResults + 1.
                List<BackOfficeAccountSuggestion> cappedSuggestions
                        = suggestions.subList(0, Math.min(suggestions.size(), maxResults));
                boolean more = suggestions.size() > maxResults;
                callback.onSuggestionsReady(query, new SuggestBoxSearch.Response(
                        AbstractBackOfficeAccountSuggestBoxSearch.this, cappedSuggestions, more));
            }
        });
    }

    @Override
    public void findExact(String query, final FindExactCallback<AccountProxy> callback) {
        findAccount(query).fire(new AbstractReceiver<AccountProxy>() {

            @Override
            public void onSuccess(AccountProxy response) {
                callback.onComplete(response);
            }
        });
    }

    /**
     * The list request used by findMatches; it should allow at least one result beyond maxResults
     * so the "more" flag can be set.
     */
    protected abstract Request<List<AccountProxy>> findAccounts(String query, int maxResults);

    protected abstract Request<AccountProxy> findAccount(String accountNumber);

}
