package au.com.bravitro.trademax.client.support.suggest;

import java.util.List;

/**
 * A source of suggestions for a {@link SuggestBox}. Answers may come at once or later, through the
 * callback.
 */
public interface SuggestBoxSearch<T> {

    /**
     * Finds at most maxResults suggestions for the query and hands them to the callback.
     */
    void findMatches(String query, int maxResults, Callback<T> callback);

    /**
     * Finds the object the query names exactly, or null, and hands it to the callback.
     */
    void findExact(String query, FindExactCallback<T> callback);

    default SuggestBoxSearchCategory<T> asSuggestBoxSearchCategory(String categoryName, int maxResults) {
        return new SuggestBoxSearchCategory<>(categoryName, this, maxResults);
    }

    /**
     * Selects in the suggest box the suggestion whose replacement text is the query (ignoring
     * case), if the search offers one.
     */
    default void selectFromQuery(final String query, final SuggestBox<T> suggestBox) {
        findMatches(query, Integer.MAX_VALUE, (answeredQuery, response) -> {
            for (Suggestion<T> suggestion : response.getSuggestions()) {
                if (suggestion.getReplacementText() != null && suggestion.getReplacementText().equalsIgnoreCase(query)) {
                    suggestBox.setSelectedSuggestion(suggestion);
                    return;
                }
            }
        });
    }

    interface Callback<T> {
        void onSuggestionsReady(String query, Response<T> response);
    }

    interface FindExactCallback<T> {
        void onComplete(T match);
    }

    /**
     * The suggestions a search found for a query, and whether it held back more than it gave.
     */
    class Response<T> {
        private final SuggestBoxSearch<T> search;
        private final List<? extends Suggestion<T>> suggestions;
        private final boolean moreResults;

        public Response(SuggestBoxSearch<T> search, List<? extends Suggestion<T>> suggestions, boolean moreResults) {
            this.search = search;
            this.suggestions = suggestions;
            this.moreResults = moreResults;
        }

        public List<? extends Suggestion<T>> getSuggestions() {
            return suggestions;
        }

        public boolean isMoreResults() {
            return moreResults;
        }
    }
}
