/*
 * Suggest-box search over active adviser codes, fetched through a ClientContext obtained from the
 * provider on every call. findMatches asks for one result beyond the limit, weights each code by
 * how much of its code and description the query prefixes, sorts by that weight, marks a clear
 * leader as top hit and returns the capped list with a flag saying more exist. findExact asks for
 * a single code and accepts it only if its code equals the query regardless of case. The nested
 * suggestion type carries the adviser code, its fixed weight and the top-hit flag.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdviserCodeSuggestBoxSearch implements SuggestBoxSearch<AdviserCodeProxy> {

    /**
     * The weight is fixed at construction and the top-hit flag is private, so only the enclosing
     * search can rank and mark these suggestions.
     */
    public static class AdviserCodeSuggestion implements Suggestion<AdviserCodeProxy> {

        private final AdviserCodeProxy adviserCodeProxy;
        private final float weight;
        private boolean topHit;

        public AdviserCodeSuggestion(AdviserCodeProxy adviserCodeProxy, float weight) {
            this.adviserCodeProxy = adviserCodeProxy;
            this.weight = weight;
        }

        private void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

        @Override
        public String getSuggestionText() {
            // Shows the code and its description as "code - description", while the replacement
            // text below puts only the code into the box.
            return adviserCodeProxy.getAdviserCodeId().getAdviserCode() + " - " + adviserCodeProxy.descriptionProperty().get();
        }

        @Override
        public String getReplacementText() {
            return adviserCodeProxy.getAdviserCodeId().getAdviserCode();
        }

        @Override
        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public AdviserCodeProxy getUnderlyingObject() {
            return adviserCodeProxy;
        }
    }

    private final Provider<ClientContext> clientContextProvider;

    public AdviserCodeSuggestBoxSearch(Provider<ClientContext> clientContextProvider) {
        this.clientContextProvider = clientContextProvider;
    }

    @Override
    public void findMatches(final String query, final int maxResults, final Callback<AdviserCodeProxy> callback) {
        // Asks for maxResults + 1 codes so that an overflow can be detected: with maxResults 10
        // and 11 codes returned, 10 are shown and more is true.
        clientContextProvider.get().findActiveAdviserCodes(query, maxResults + 1)
                .fire(new AbstractReceiver<List<AdviserCodeProxy>>() {

                    @Override
                    public void onSuccess(List<AdviserCodeProxy> response) {
                        List<AdviserCodeSuggestion> suggestions = new ArrayList<>(response.size());
                        for (AdviserCodeProxy adviserCodeProxy : response) {
                            String adviserCode = adviserCodeProxy.getAdviserCodeId().getAdviserCode();
                            float weight;
                            // Only the code and description are lowercased, not the query, so the
                            // prefix checks expect a query that is already lowercase.
                            if (adviserCode.toLowerCase().startsWith(query)) {
                                // Query "ab" on code "abc" gives 2/3, about 0.67; a description
                                // also starting with "ab" adds query length over description
                                // length.
                                weight = (float) query.length() / adviserCode.length();
                            } else {
                                weight = 0;
                            }
                            if (adviserCodeProxy.descriptionProperty().get().toLowerCase().startsWith(query)) {
                                weight += (float) query.length() / adviserCodeProxy.descriptionProperty().get().length();
                            }

                            suggestions.add(new AdviserCodeSuggestion(adviserCodeProxy, weight));
                        }

                        // Sorts in descending weight order, and the stable sort keeps the server's
                        // order among equal weights.
                        Collections.sort(suggestions, new Comparator<AdviserCodeSuggestion>() {

                            @Override
                            public int compare(AdviserCodeSuggestion o1, AdviserCodeSuggestion o2) {
                                return Float.compare(o2.weight, o1.weight);
                            }

                        });

                        // A tie between the first two weights leaves every suggestion unmarked, so
                        // no entry is treated as the obvious choice.
                        if (suggestions.size() == 1) {
                            suggestions.get(0).setTopHit(true);
                        } else if ((suggestions.size() > 1) && (suggestions.get(0).weight > suggestions.get(1).weight)) {
                            suggestions.get(0).setTopHit(true);
                        }

                        List<AdviserCodeSuggestion> cappedSuggestions
                                = suggestions.subList(0, Math.min(suggestions.size(), maxResults));
                        boolean more = suggestions.size() > maxResults;
                        callback.onSuggestionsReady(query, new SuggestBoxSearch.Response(
                                AdviserCodeSuggestBoxSearch.this, cappedSuggestions, more));

                    }
                });

    }

    @Override
    public void findExact(String query, final FindExactCallback<AdviserCodeProxy> callback) {
        // Only one result is requested, so only the first code the server returns is compared; if
        // it differs from the query, the callback gets null even when a matching code exists
        // further down.
        clientContextProvider.get().findActiveAdviserCodes(query, 1)
                .fire(new AbstractReceiver<List<AdviserCodeProxy>>() {

                    @Override
                    public void onSuccess(List<AdviserCodeProxy> response) {
                        AdviserCodeProxy exactMatch = null;
                        if (response.size() > 0) {
                            AdviserCodeProxy adviserCode = response.get(0);
                            if (adviserCode.getAdviserCodeId().getAdviserCode().equalsIgnoreCase(query)) {
                                exactMatch = adviserCode;
                            }
                        }
                        callback.onComplete(exactMatch);

                    }
                });
    }

}
