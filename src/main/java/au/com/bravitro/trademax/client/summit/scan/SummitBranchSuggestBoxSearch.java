/*
 * Turns branch search results from the Summit context into suggest-box suggestions. findMatches
 * requests one row beyond the caller's limit, drops null rows, flags the first remaining row as
 * the top hit, and hands back at most the limit plus a flag for whether more matched. Each
 * suggestion shows org code, branch code and branch name, and fills the box with the branch code.
 * findExact does no lookup and always reports null.
 */
package au.com.bravitro.trademax.client.summit.scan;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.summit.SummitBranchProxy;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

public class SummitBranchSuggestBoxSearch implements SuggestBoxSearch<SummitBranchProxy> {

    /**
     * Wraps one branch proxy. topHit stays false unless findMatches marks this as the first
     * suggestion.
     */
    private static class SummitBranchSuggestion implements Suggestion<SummitBranchProxy> {

        private final SummitBranchProxy summitBranch;
        private boolean topHit;

        private SummitBranchSuggestion(final SummitBranchProxy summitBranch) {
            this.summitBranch = summitBranch;
        }

        private void setTopHit(final boolean topHit) {
            this.topHit = topHit;
        }

        /**
         * With org "O", branch code "B" and name "N", the text reads "(O)(B) N".
         */
        public String getSuggestionText() {
            return new StringBuilder()
                    .append("(")
                    .append(summitBranch.getOrgCode())
                    .append(")(").append(summitBranch.getBranchCode())
                    .append(") ").append(summitBranch.getBranchName())
                    .toString();
        }

        /**
         * Choosing the suggestion inserts only the branch code.
         */
        @Override
        public String getReplacementText() {
            return summitBranch.getBranchCode();
        }

        public boolean isTopHit() {
            return topHit;
        }

        public SummitBranchProxy getUnderlyingObject() {
            return summitBranch;
        }
    }

    private final Provider<SummitContext> summitContextProvider;
    /**
     * Sent with each search to limit branches to risk-action ones.
     */
    private boolean riskActionOnly;

    public SummitBranchSuggestBoxSearch(final Provider<SummitContext> summitContextProvider, boolean riskActionOnly) {
        this.summitContextProvider = summitContextProvider;
        this.riskActionOnly = riskActionOnly;
    }
    /**
     * The extra row fetched beyond maxResults decides more. With a limit of 5, 6 non-null rows
     * yield 5 suggestions and more = true.
     */
    @SuppressWarnings("unchecked")
    public void findMatches(final String query, final int maxResults, final Callback<SummitBranchProxy> callback) {
        summitContextProvider.get().searchBranches(query, riskActionOnly, maxResults + 1).fire(new AbstractReceiver<List<SummitBranchProxy>>() {
            @Override
            public void onSuccess(final List<SummitBranchProxy> response) {
                final List<SummitBranchSuggestion> suggestions = new ArrayList<>(response.size());
                for (final SummitBranchProxy demographic : response) {
                    // Nulls are filtered before the cap and the more test, so a null extra row
                    // leaves more false.
                    if (demographic != null) {
                        suggestions.add(new SummitBranchSuggestion(demographic));
                    }
                }
                if (suggestions.size() > 0) {
                    suggestions.get(0).setTopHit(true);
                }
                // A view of at most maxResults suggestions, in the order they arrived.
                final List<SummitBranchSuggestion> cappedSuggestions = suggestions.subList(0, Math.min(suggestions.size(), maxResults));
                final boolean more = suggestions.size() > maxResults;

                callback.onSuggestionsReady(query, new Response(SummitBranchSuggestBoxSearch.this, cappedSuggestions, more));
            }
        });
    }

    @Override
    public void findExact(final String query, final FindExactCallback<SummitBranchProxy> callback) {
        // Exact matching isn't offered, so the callback always receives null.
        callback.onComplete(null);
    }
}
