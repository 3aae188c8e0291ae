/*
 * Turns class search results from the Summit context into suggest-box suggestions. findMatches
 * fetches one row more than the caller's limit, skips null rows, marks the first as the top hit,
 * and returns at most the limit together with a flag telling whether more matched. Unlike the
 * adviser and branch searches, it takes no risk-action filter. Both the displayed and the inserted
 * text are the class type id and the class id joined by a colon. findExact always completes with
 * null.
 */
package au.com.bravitro.trademax.client.summit.scan;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.summit.SummitClassProxy;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

public class SummitClassSuggestBoxSearch implements SuggestBoxSearch<SummitClassProxy> {

    /**
     * Wraps one class proxy. topHit is set only on the first suggestion of a result list.
     */
    private static class SummitClassSuggestion implements Suggestion<SummitClassProxy> {

        private final SummitClassProxy summitClass;
        private boolean topHit;

        private SummitClassSuggestion(final SummitClassProxy summitClass) {
            this.summitClass = summitClass;
        }

        private void setTopHit(final boolean topHit) {
            this.topHit = topHit;
        }

        /**
         * With type id "T" and class id "C", the text reads "T:C".
         */
        public String getSuggestionText() {
            return new StringBuilder()
                    .append(summitClass.getClassTypeID())
                    .append(":").append(summitClass.getClassID())
                    .toString();
        }

        /**
         * Built exactly like the suggestion text, so the box receives the same "T:C" string that
         * the list shows.
         */
        @Override
        public String getReplacementText() {
            return new StringBuilder()
                    .append(summitClass.getClassTypeID())
                    .append(":").append(summitClass.getClassID())
                    .toString();
        }

        public boolean isTopHit() {
            return topHit;
        }

        public SummitClassProxy getUnderlyingObject() {
            return summitClass;
        }
    }

    private final Provider<SummitContext> summitContextProvider;

    public SummitClassSuggestBoxSearch(final Provider<SummitContext> summitContextProvider) {
        this.summitContextProvider = summitContextProvider;
    }
    /**
     * Fetching maxResults + 1 rows lets more be set. With a limit of 8, 9 non-null rows give 8
     * suggestions and more = true, while 8 give more = false.
     */
    @SuppressWarnings("unchecked")
    public void findMatches(final String query, final int maxResults, final Callback<SummitClassProxy> callback) {
        summitContextProvider.get().searchClasses(query, maxResults + 1).fire(new AbstractReceiver<List<SummitClassProxy>>() {
            @Override
            public void onSuccess(final List<SummitClassProxy> response) {
                final List<SummitClassSuggestion> suggestions = new ArrayList<>(response.size());
                for (final SummitClassProxy demographic : response) {
                    // Null rows are skipped, so they count toward the fetched rows but not toward
                    // the suggestions or the more test.
                    if (demographic != null) {
                        suggestions.add(new SummitClassSuggestion(demographic));
                    }
                }
                if (suggestions.size() > 0) {
                    suggestions.get(0).setTopHit(true);
                }
                // A subList view capped at maxResults, which is empty when every row was null.
                final List<SummitClassSuggestion> cappedSuggestions = suggestions.subList(0, Math.min(suggestions.size(), maxResults));
                final boolean more = suggestions.size() > maxResults;

                callback.onSuggestionsReady(query, new Response(SummitClassSuggestBoxSearch.this, cappedSuggestions, more));
            }
        });
    }

    @Override
    public void findExact(final String query, final FindExactCallback<SummitClassProxy> callback) {
        // Exact lookup isn't supported, so the callback is always completed with null.
        callback.onComplete(null);
    }
}
