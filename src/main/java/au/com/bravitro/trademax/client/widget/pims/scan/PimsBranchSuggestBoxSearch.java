/*
 * Answers suggest-box lookups against an in-memory list of branches, comparing the query
 * case-insensitively with each branch's code and name. findMatches keeps branches whose code or
 * name starts with the query, buildSuggestions ranks them by how much of the code and name the
 * query covers, and the list is capped at maxResults with a flag telling the callback whether
 * matches were cut off. findExact returns the first branch, in list order, whose code or name
 * equals the query ignoring case, or null. Code and name values are dereferenced without null
 * checks.
 */
package au.com.bravitro.trademax.client.widget.pims.scan;

import au.com.bravitro.trademax.client.domain.pims.PimsBranchProxy;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PimsBranchSuggestBoxSearch implements SuggestBoxSearch<PimsBranchProxy> {

    // FIELDS **********************************************************************************************************

    private final List<PimsBranchProxy> branches;

    // CONSTRUCTORS ****************************************************************************************************

    public PimsBranchSuggestBoxSearch(List<PimsBranchProxy> branches) {
        // The list is kept by reference, so changes the caller makes to it later are seen by the
        // next search.
        this.branches = branches;
    }

    // METHODS *********************************************************************************************************

    private static class PimsBranchSuggestion implements Suggestion<PimsBranchProxy> {

        // FIELDS *******************************************************************************************************

        private final PimsBranchProxy pimsBranchProxy;
        /**
         * weight is the ranking score set by buildSuggestions; a higher value means the query
         * covers more of the code and name.
         */
        private final float weight;
        /**
         * topHit stays false unless buildSuggestions marks this suggestion as the single clear
         * leader.
         */
        private boolean topHit;

        // CONSTRUCTORS *************************************************************************************************

        public PimsBranchSuggestion(PimsBranchProxy pimsBranchProxy, float weight) {
            this.pimsBranchProxy = pimsBranchProxy;
            this.weight = weight;
        }
        private void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

        // METHODS ******************************************************************************************************

        @Override
        public String getSuggestionText() {
            // String.valueOf and StringBuilder.append both render a null value as the text "null",
            // so a missing code or name shows as text here, for example "SYD - Sydney" when both
            // are present.
            return new StringBuilder(String.valueOf(pimsBranchProxy.codeProperty().get()))
                    .append(" - ")
                    .append(pimsBranchProxy.nameProperty().get())
                    .toString();
        }

        @Override
        public String getReplacementText() {
            // Only the code is written back into the box, so choosing "SYD - Sydney" leaves SYD.
            return pimsBranchProxy.codeProperty().get();
        }
        @Override
        public boolean isTopHit() {
            return topHit;
        }
        @Override
        public PimsBranchProxy getUnderlyingObject() {
            return pimsBranchProxy;
        }
    }

    @Override
    public void findMatches(final String query, int maxResults, final Callback<PimsBranchProxy> callback) {
        // Collections2.filter returns a live filtered view, not a copy, so the predicate runs
        // again each time the view is sized or iterated, as buildSuggestions does.
        final Collection<PimsBranchProxy> result = Collections2.filter(branches, new Predicate<PimsBranchProxy>() {
            @Override
            public boolean apply(PimsBranchProxy input) {
                // An empty query matches every branch, because every string starts with the empty
                // string.
                if (input.codeProperty().getValue().toLowerCase().startsWith(query.toLowerCase())
                        || input.nameProperty().getValue().toLowerCase().startsWith(query.toLowerCase())) {
                    return true;
                }
                return false;
            }
        });

        List<PimsBranchSuggestion> suggestions = buildSuggestions(result, query);
        // maxResults must not be negative, or subList throws; the capped list is a view over
        // suggestions, which is already sorted by weight.
        List<PimsBranchSuggestion> cappedSuggestions = suggestions.subList(0, Math.min(suggestions.size(), maxResults));
        // With 7 matches and maxResults 5, the first five are sent and more is true; with exactly
        // 5 matches, more is false.
        boolean more = suggestions.size() > maxResults;
        // The raw List cast lets the list of PimsBranchSuggestion pass where Response expects its
        // own element type.
        callback.onSuggestionsReady(query, new Response<PimsBranchProxy>(this,(List)cappedSuggestions, more));
    }

    private List<PimsBranchSuggestion> buildSuggestions(Collection<PimsBranchProxy> response, String query) {
        List<PimsBranchSuggestion> suggestions = new ArrayList<>(response.size());
        for (PimsBranchProxy adviserCodeProxy : response) {
            // Example: the query "sy" against code "SYD" and name "Sydney" scores 2/3 + 2/6 = 1.0,
            // while code "SYM" with name "Melbourne" scores only 2/3, about 0.67, so SYD ranks
            // first. An empty query scores 0 for every branch.
            float weight  = 0.00f;
            if (adviserCodeProxy.codeProperty().get().toLowerCase().startsWith(query.toLowerCase())) {
                weight = (float)query.length() / adviserCodeProxy.codeProperty().get().length();
            }
            if (adviserCodeProxy.nameProperty().get().toLowerCase().startsWith(query.toLowerCase())) {
                weight += (float)query.length() / adviserCodeProxy.nameProperty().get().length();
            }
            suggestions.add(new PimsBranchSuggestion(adviserCodeProxy, weight));
        }
        // The sort is descending by weight, and Collections.sort is stable, so branches with equal
        // weights keep their order from the branch list.
        Collections.sort(suggestions, new Comparator<PimsBranchSuggestion>() {
            @Override
            public int compare(PimsBranchSuggestion o1, PimsBranchSuggestion o2) {
                return Float.compare(o2.weight, o1.weight);
            }
        });
        // A lone match is always the top hit; otherwise the leader is a top hit only if its weight
        // is strictly greater than the runner-up's, so a tie at the top marks none.
        if (suggestions.size() == 1) {
            suggestions.get(0).setTopHit(true);
        } else if (suggestions.size() > 1 && suggestions.get(0).weight > suggestions.get(1).weight) {
            suggestions.get(0).setTopHit(true);
        }
        return suggestions;
    }

    @Override
    public void findExact(final String query, final FindExactCallback<PimsBranchProxy> callback) {
        Collection<PimsBranchProxy> result = Collections2.filter(branches, new Predicate<PimsBranchProxy>() {
            @Override
            public boolean apply(PimsBranchProxy input) {
                // equalsIgnoreCase returns false for a null query, so a null query finds nothing
                // here instead of throwing.
                if (input.codeProperty().getValue().equalsIgnoreCase(query)
                        || input.nameProperty().getValue().equalsIgnoreCase(query)) {
                    return true;
                }
                return false;
            }
        });
        // With several matches, the first one in the branch list is passed to the callback; with
        // none, the callback gets null.
        callback.onComplete(result.size() > 0 ? result.iterator().next() : null);
    }
}
