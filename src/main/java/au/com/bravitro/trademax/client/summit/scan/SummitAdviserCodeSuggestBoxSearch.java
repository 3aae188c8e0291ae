/*
 * Turns adviser-code search results from the Summit context into suggest-box suggestions.
 * findMatches asks for one row more than the caller's limit, skips null rows, marks the first as
 * the top hit, then returns at most the limit along with a flag saying whether more matched. Each
 * suggestion shows org code, adviser code and adviser name, and fills the box with the adviser
 * code. findExact has no lookup and always reports null.
 */
package au.com.bravitro.trademax.client.summit.scan;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.summit.SummitAdviserCodeProxy;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

public class SummitAdviserCodeSuggestBoxSearch implements SuggestBoxSearch<SummitAdviserCodeProxy> {

    /**
     * Wraps one adviser code proxy. topHit is false unless findMatches sets it on the first
     * suggestion.
     */
    private static class SummitAdviserCodeSuggestion implements Suggestion<SummitAdviserCodeProxy> {

        private final SummitAdviserCodeProxy summitAdviserCode;
        private boolean topHit;

        private SummitAdviserCodeSuggestion(final SummitAdviserCodeProxy summitAdviserCode) {
            this.summitAdviserCode = summitAdviserCode;
        }

        private void setTopHit(final boolean topHit) {
            this.topHit = topHit;
        }

        /**
         * With org "O", code "A" and name "N", the text reads "(O)(A) N".
         */
        public String getSuggestionText() {
            return new StringBuilder()
                    .append("(")
                    .append(summitAdviserCode.getOrgCode())
                    .append(")(").append(summitAdviserCode.getAdviserCode())
                    .append(") ").append(summitAdviserCode.getAdviserName())
                    .toString();
        }

        /**
         * Only the adviser code goes into the text box when the suggestion is chosen.
         */
        @Override
        public String getReplacementText() {
            return summitAdviserCode.getAdviserCode();
        }

        public boolean isTopHit() {
            return topHit;
        }

        public SummitAdviserCodeProxy getUnderlyingObject() {
            return summitAdviserCode;
        }
    }

    private final Provider<SummitContext> summitContextProvider;
    /**
     * Passed unchanged to every search to limit results to risk-action advisers.
     */
    private boolean riskActionOnly;

    public SummitAdviserCodeSuggestBoxSearch(final Provider<SummitContext> summitContextProvider, boolean riskActionOnly) {
        this.summitContextProvider = summitContextProvider;
        this.riskActionOnly = riskActionOnly;
    }
    /**
     * Requesting maxResults + 1 rows shows whether there are more. With a limit of 10, 11 rows
     * give 10 suggestions and more = true, while 10 rows give 10 and more = false.
     */
    @SuppressWarnings("unchecked")
    public void findMatches(final String query, final int maxResults, final Callback<SummitAdviserCodeProxy> callback) {
        summitContextProvider.get().searchAdviserCodes(query, riskActionOnly, maxResults + 1).fire(new AbstractReceiver<List<SummitAdviserCodeProxy>>() {
            @Override
            public void onSuccess(final List<SummitAdviserCodeProxy> response) {
                final List<SummitAdviserCodeSuggestion> suggestions = new ArrayList<>(response.size());
                for (final SummitAdviserCodeProxy demographic : response) {
                    // Null rows are dropped before counting, so a null among the extra rows can
                    // make more false.
                    if (demographic != null) {
                        suggestions.add(new SummitAdviserCodeSuggestion(demographic));
                    }
                }
                if (suggestions.size() > 0) {
                    suggestions.get(0).setTopHit(true);
                }
                // A subList view of the list, capped at the caller's limit.
                final List<SummitAdviserCodeSuggestion> cappedSuggestions = suggestions.subList(0, Math.min(suggestions.size(), maxResults));
                final boolean more = suggestions.size() > maxResults;

                callback.onSuggestionsReady(query, new Response(SummitAdviserCodeSuggestBoxSearch.this, cappedSuggestions, more));
            }
        });
    }

    @Override
    public void findExact(final String query, final FindExactCallback<SummitAdviserCodeProxy> callback) {
        // No exact match is attempted; the callback always gets null.
        callback.onComplete(null);
    }
}
