/*
 * Offers adviser code suggestions for a query and resolves a typed code to one adviser, both
 * through a back-office context fetched from the provider per call. findMatches asks for one more
 * result than will be shown and scores each adviser by how much of its code and name the query
 * covers as a prefix. It sorts by score and marks a strictly leading first entry as the top hit
 * before capping the list. findExact asks for a single result and accepts it only if its code
 * equals the query ignoring case, and selectFromQuery feeds that result into the suggest box as
 * the selected suggestion.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerAdviserCodeProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrokerAdviserCodeSuggestBoxSearch implements SuggestBoxSearch<BrokerAdviserCodeProxy> {

    /**
     * Holds one adviser code with its score. The sort and top-hit checks read the weight field
     * directly, and getWeight exposes it to other code.
     */
    public static class BrokerAdviserCodeSuggestion implements Suggestion<BrokerAdviserCodeProxy> {

        private final BrokerAdviserCodeProxy adviserCodeProxy;
        private final float weight;

        private boolean topHit;

        public BrokerAdviserCodeSuggestion(BrokerAdviserCodeProxy adviserCodeProxy, float weight) {
            this.adviserCodeProxy = adviserCodeProxy;
            this.weight = weight;
        }

        public float getWeight() {
            return weight;
        }

        @Override
        public String getSuggestionText() {
            // Display text is the code, " - " and the name read through getAdviserName, whereas
            // scoring in findMatches reads the name through adviserNameProperty().
            return new StringBuilder(String.valueOf(adviserCodeProxy.getAdviserCode())).append(
                    " - ").append(adviserCodeProxy.getAdviserName()).toString();
        }

        @Override
        public String getReplacementText() {
            return adviserCodeProxy.getAdviserCode();
        }

        public void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

        @Override
        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public BrokerAdviserCodeProxy getUnderlyingObject() {
            return adviserCodeProxy;
        }
    }

    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;

    public BrokerAdviserCodeSuggestBoxSearch(
            Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider) {
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
    }

    @Override
    public void findMatches(final String query, final int maxResults,
            final Callback<BrokerAdviserCodeProxy> callback) {
        // One extra result beyond maxResults is requested so that more can be set when the context
        // has further matches.
        brokerBackOfficeContextProvider.get().findAdviserCodes(query, maxResults + 1)
                .fire(new AbstractReceiver<List<BrokerAdviserCodeProxy>>() {

                    @Override
                    public void onSuccess(final List<BrokerAdviserCodeProxy> response) {
                        // establish weight which is closer to 1 for closer match to query
                        List<BrokerAdviserCodeSuggestion> suggestions = new ArrayList<BrokerAdviserCodeSuggestion>(
                                response.size());
                        for (BrokerAdviserCodeProxy brokerAdviserCodeProxy : response) {
                            float weight;
                            String adviserCode = brokerAdviserCodeProxy.getAdviserCode();
                            // The code is lowercased for the prefix test, but its original length
                            // is the divisor; e.g. query "jo" against "JOS1" gives 2/4 = 0.5.
                            if (adviserCode.toLowerCase().startsWith(query)) {
                                weight = (float) query.length() / adviserCode.length();
                            } else {
                                weight = 0f;
                            }
                            // A name prefix adds the query length over the name length, so a query
                            // matching both code and name can score above 1, up to 2.
                            if (brokerAdviserCodeProxy.adviserNameProperty().get().toLowerCase()
                                    .startsWith(query)) {
                                weight += (float) query.length()
                                        / brokerAdviserCodeProxy.adviserNameProperty().get()
                                                .length();
                            }
                            suggestions.add(new BrokerAdviserCodeSuggestion(brokerAdviserCodeProxy,
                                    weight));
                        }

                        // sort descending by weight
                        Collections.sort(suggestions, new Comparator<BrokerAdviserCodeSuggestion>() {

                            @Override
                            public int compare(BrokerAdviserCodeSuggestion o1,
                                    BrokerAdviserCodeSuggestion o2) {
                                // Comparing o2 before o1 sorts by descending weight, and ties keep
                                // the returned order because Collections.sort is stable.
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
                        List<BrokerAdviserCodeSuggestion> cappedSuggestions = suggestions.subList(0,
                                Math.min(suggestions.size(), maxResults));

                        final boolean more = suggestions.size() > maxResults;
                        callback.onSuggestionsReady(query, new Response<BrokerAdviserCodeProxy>(
                                BrokerAdviserCodeSuggestBoxSearch.this, cappedSuggestions, more));
                    }
                });
    }

    @Override
    public void selectFromQuery(String query, SuggestBox<BrokerAdviserCodeProxy> suggestBox) {
        // Selection rests on findExact, so it happens asynchronously once the lookup returns.
        findExact(query, new FindExactCallback<BrokerAdviserCodeProxy>() {

            @Override
            public void onComplete(BrokerAdviserCodeProxy match) {
                // The weight 1 given here plays no part in ordering, since the suggestion is set
                // directly rather than sorted.
                suggestBox.setSelectedSuggestion(new BrokerAdviserCodeSuggestion(match, 1));
            }
        });
    }

    @Override
    public void findExact(String query, final FindExactCallback<BrokerAdviserCodeProxy> callback) {
        // Only one result is requested, and only that first entry is checked against the query.
        brokerBackOfficeContextProvider.get().findAdviserCodes(query, 1)
                .fire(new AbstractReceiver<List<BrokerAdviserCodeProxy>>() {

                    @Override
                    public void onSuccess(List<BrokerAdviserCodeProxy> response) {
                        BrokerAdviserCodeProxy exactMatch = null;
                        // An empty list, or a first entry whose code differs from the query
                        // ignoring case, leaves exactMatch null; e.g. query "jos1" matches code
                        // "JOS1" but not "JOS12".
                        if (response.size() > 0) {
                            BrokerAdviserCodeProxy adviserCode = response.get(0);
                            if (adviserCode.getAdviserCode().equalsIgnoreCase(query)) {
                                exactMatch = adviserCode;
                            }
                        }
                        callback.onComplete(exactMatch);
                    }
                });

    }

}
