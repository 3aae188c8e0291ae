/*
 * Offers users for a "taken by" suggest box. It fetches candidates from the order-pad context,
 * scores each by how much of its name fields the query covers, and sorts by that score.
 * findMatches ranks, caps and flags "more" before calling back. findExact reuses findMatches with
 * a limit of 10 and then looks for a case-insensitive match on "first last".
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TakenBySuggestBoxSearch implements SuggestBoxSearch<UserProxy> {

    private final Provider<OrderPadContext> orderPadContextProvider;

    public TakenBySuggestBoxSearch(Provider<OrderPadContext> orderPadContextProvider) {
        this.orderPadContextProvider = orderPadContextProvider;
    }

    /**
     * Shows "first last (username)" but inserts only "first last". findExact matches against the
     * inserted form.
     */
    public static class TakenBySuggestion implements Suggestion<UserProxy> {

        private final UserProxy user;
        /**
         * Ranking score built in findMatches; higher sorts first.
         */
        private final float weight;
        private boolean topHit;

        public TakenBySuggestion(UserProxy user, float weight) {
            this.user = user;
            this.weight = weight;
        }

        public void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

        @Override
        public String getSuggestionText() {
            return String.format("%s %s (%s)", user.firstNameProperty().get(), user.lastNameProperty().get(), user.usernameProperty().get());
        }

        @Override
        public String getReplacementText() {
            return user.firstNameProperty().get() + " " + user.lastNameProperty().get();
        }

        @Override
        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public UserProxy getUnderlyingObject() {
            return user;
        }
    }

    @Override
    public void findMatches(final String query, final int maxResults, final Callback<UserProxy> callback) {
        orderPadContextProvider.get().findTakenByUsers(query, maxResults + 1).fire(new AbstractReceiver<List<UserProxy>>() {
            @Override
            public void onSuccess(List<UserProxy> response) {
                List<TakenBySuggestion> suggestions = new ArrayList<TakenBySuggestion>();
                for (UserProxy user : response) {
                    // Each field the lowercased value starts with adds query length divided by
                    // field length. For query "jo" and user John Jones (username jjones): first
                    // name gives 2/4 = 0.5, last name 2/5 = 0.4, and "John Jones" 2/10 = 0.2, for
                    // a total of 1.1. A user matching nothing keeps weight 0 but is still listed.
                    float weight = 0.0f;

                    String username = user.usernameProperty().get();
                    if (username.toLowerCase().startsWith(query)) {
                        weight = ((float) query.length()) / username.length();
                    }

                    String lastName = user.lastNameProperty().get();
                    if (lastName.toLowerCase().startsWith(query)) {
                        weight += ((float) query.length()) / lastName.length();
                    }

                    String firstName = user.firstNameProperty().get();
                    if (firstName.toLowerCase().startsWith(query)) {
                        weight += ((float) query.length()) / firstName.length();
                    }

                    String displayName = user.firstNameProperty().get() + " " + user.lastNameProperty().get();
                    if (displayName.toLowerCase().startsWith(query)) {
                        weight += ((float) query.length()) / displayName.length();
                    }

                    suggestions.add(new TakenBySuggestion(user, weight));
                }

                // Highest weight first
                Collections.sort(suggestions, new Comparator<TakenBySuggestion>() {
                    @Override
                    public int compare(TakenBySuggestion o1, TakenBySuggestion o2) {
                        return Float.compare(o2.weight, o1.weight);
                    }
                });

                // A lone result is always the top hit. With two or more, only a strictly higher
                // first weight earns it. A tie at the top leaves no top hit. Collections.sort is
                // stable, so tied users keep the server's order.
                if (suggestions.size() == 1) {
                    suggestions.get(0).setTopHit(true);
                } else if (suggestions.size() > 1) {
                    if (suggestions.get(0).weight > suggestions.get(1).weight) {
                        suggestions.get(0).setTopHit(true);
                    }
                }

                // Measured on the full list before capping. The request asked for maxResults + 1,
                // so one surplus user means more.
                final boolean more = suggestions.size() > maxResults;
                final List<TakenBySuggestion> cappedSuggestions = suggestions.subList(0, Math.min(suggestions.size(), maxResults));
                callback.onSuggestionsReady(query, new Response<UserProxy>(TakenBySuggestBoxSearch.this, cappedSuggestions, more));
            }
        });
    }

    @Override
    public void findExact(String query, final FindExactCallback<UserProxy> callback) {
        // Only the first 10 ranked users are checked. If several match the query ignoring case,
        // the last one in ranked order wins. No match gives null.
        findMatches(query, 10, new Callback<UserProxy>() {
            @Override
            public void onSuggestionsReady(String query, Response<UserProxy> response) {
                UserProxy exactMatch = null;
                for (Suggestion<UserProxy> suggestion : response.getSuggestions()) {
                    if (suggestion.getReplacementText().equalsIgnoreCase(query)) {
                        exactMatch = suggestion.getUnderlyingObject();
                    }
                }

                callback.onComplete(exactMatch);
            }
        });
    }
}
