/*
 * Suggests order placers for the account currently selected in a bound observable value. The first
 * search for an account fetches that account's full placer list from OrderPadContext. The list is
 * cached with the account id, so repeat searches for the same account are answered synchronously
 * without a service call. The query text never filters the list. findExact reruns findMatches
 * without a cap and picks a case-insensitive match. With no account selected, an empty response is
 * returned at once.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class PlacerSuggestBoxSearch implements SuggestBoxSearch<String> {
    /**
     * Wraps a trimmed placer name. Equality and hashing use that name, so distinct() collapses
     * placers that differ only by surrounding spaces.
     */
    public static class PlacerSuggestion implements Suggestion<String> {
		private final String placer;

        public PlacerSuggestion(String placer) {
            // trim throws on null, which is why onSuccess skips null entries before constructing
            // suggestions.
            this.placer = placer.trim();
        }

        @Override public String getSuggestionText() {
            return placer;
        }

        @Override public String getReplacementText() {
            return placer;
        }

        /**
         * Placers are never marked as top hits.
         */
        @Override public boolean isTopHit() {
            return false;
        }

        @Override public String getUnderlyingObject() {
            return placer;
        }

        @Override public int hashCode(){
            return placer.hashCode();
        }

        @Override public boolean equals(Object obj){
            if(this == obj) return true;
            if(obj == null) return false;
            if(getClass() != obj.getClass()) return false;
            PlacerSuggestion other = (PlacerSuggestion) obj;
            return placer.equals(other.placer);
        }
    }

    private final Provider<OrderPadContext> orderPadContextProvider;
    /**
     * Bound in the constructor, so it always follows the caller's selected-account observable.
     */
    private final Property<AccountProxy> selectedAccount = new SimpleObjectProperty<>();

    /**
     * These cache fields stay null until the first successful fetch, and are written only inside
     * onSuccess.
     */
    private List<PlacerSuggestion> responseForLastAccount;
    private boolean moreForLastAccount;
    private AccountIdProxy lastAccount;

    public PlacerSuggestBoxSearch(Provider<OrderPadContext> orderPadContextProvider, ObservableValue<AccountProxy> selectedAccount) {
        this.orderPadContextProvider = orderPadContextProvider;
        this.selectedAccount.bind(selectedAccount);
    }

    @Override
    public void findMatches(final String query, final int maxResults, final Callback<String> callback) {
        final AccountProxy selectedAccount = this.selectedAccount.getValue();
        // With no account selected there is nothing to look up, so an empty list with more set to
        // false is returned.
        if (selectedAccount!=null) {
            final AccountIdProxy accountId = selectedAccount.accountIdProperty().getValue();
            // A cache hit answers synchronously from the stored full list, capped to the maxResults
            // passed now. The query is not applied.
            if (lastAccount!=null && lastAccount.equals(accountId)) {
                List<PlacerSuggestion> cached = responseForLastAccount.subList(0, Math.min(responseForLastAccount.size(), maxResults));
                // distinct() runs after capping, so duplicates can leave fewer than maxResults
                // shown. The more flag uses the full cached size. For example, with seven stored
                // and maxResults 5, five are shown and more is true.
                callback.onSuggestionsReady(query, new Response<>(this, cached.stream().distinct().collect(Collectors.toList()), responseForLastAccount.size() > maxResults));
            } else {
                // accountId is captured now, so the cache is keyed to the account this request was
                // made for.
                orderPadContextProvider.get().getPlacersForAccount(accountId).fire(new AbstractReceiver<List<String>>() {
                    @Override public void onSuccess(List<String> response) {
                        List<PlacerSuggestion> suggestions = new ArrayList<>();
                        for (String placer : response) {
                            if (placer != null) {
                                suggestions.add(new PlacerSuggestion(placer));
                            }
                        }
                        // The count includes duplicates, because deduplication happens only when
                        // building the response.
                        boolean more = suggestions.size() > maxResults;
                        List<PlacerSuggestion> cappedSuggestions = suggestions.subList(0, Math.min(suggestions.size(), maxResults));
                        moreForLastAccount = more;
                        // Keeps the uncapped list, so a later call with a larger maxResults can
                        // still be served from the cache.
                        responseForLastAccount = suggestions;
                        lastAccount = accountId;
                        callback.onSuggestionsReady(query, new Response<>(PlacerSuggestBoxSearch.this, cappedSuggestions.stream().distinct().collect(Collectors.toList()), more));
                    }
                });
            }
        } else {
            callback.onSuggestionsReady(query, new Response<>(this, Collections.emptyList(), false));
        }
    }

    @Override
    public void findExact(String query, final FindExactCallback<String> callback) {
        // Uses no cap, so every placer for the account is checked.
        findMatches(query, Integer.MAX_VALUE, new Callback<String>() {
            @Override public void onSuggestionsReady(String query, Response<String> response) {
                String exactMatch = null;
                // A later match overwrites an earlier one, so the last case-insensitive match
                // wins. The trimmed name is returned. For example, the query "jsmith" selects
                // "JSMITH".
                for (Suggestion<String> suggestion : response.getSuggestions()) {
                    // Suggestions are trimmed but the query is not, so a query with surrounding
                    // spaces finds no match.
                    if (suggestion.getReplacementText().equalsIgnoreCase(query)) {
                        exactMatch = suggestion.getUnderlyingObject();
                    }
                }
                callback.onComplete(exactMatch);
            }
        });
    }
}
