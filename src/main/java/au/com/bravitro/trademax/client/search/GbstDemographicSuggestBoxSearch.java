/*
 * Supplies demographic suggestions for a query and resolves a query to one demographic, through a
 * context fetched from the provider per call. Unlike a weighted search, findMatches keeps the
 * order the context returns, drops null entries and marks the first remaining entry as the top
 * hit. It then caps the list, using one extra requested result to decide whether more exist.
 * findExact passes the query to a single-item lookup and maps failure to null.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.gbst.GbstDemographicProxy;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

public class GbstDemographicSuggestBoxSearch implements SuggestBoxSearch<GbstDemographicProxy> {

    private static class DemographicSuggestion implements Suggestion<GbstDemographicProxy> {

        private final GbstDemographicProxy demographic;
        private boolean topHit;

        private DemographicSuggestion(GbstDemographicProxy demographic) {
            this.demographic = demographic;
        }

        private void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

        @Override
        public String getSuggestionText() {
            // Display text joins the class value, class type description and class value
            // description with " - ", but only the value description becomes the replacement text.
            return new StringBuilder(String.valueOf(demographic.classValueProperty().get()))
                    .append(" - ").append(demographic.classTypeDescriptionProperty().get())
                    .append(" - ").append(demographic.classValueDescriptionProperty().get())
                    .toString();
        }

        @Override
        public String getReplacementText() {
            return demographic.classValueDescriptionProperty().get();
        }

        @Override
        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public GbstDemographicProxy getUnderlyingObject() {
            return demographic;
        }

    }

    private final Provider<GbstContext> gbstContextProvider;

    public GbstDemographicSuggestBoxSearch(Provider<GbstContext> gbstContextProvider) {
        this.gbstContextProvider = gbstContextProvider;
    }

    @Override
    public void findMatches(final String query, final int maxResults,
            final Callback<GbstDemographicProxy> callback) {
        // maxResults + 1 entries are requested so the size check below can report more results;
        // null entries are skipped before that check.
        gbstContextProvider.get().findDemographics(query, maxResults + 1).fire(
                AbstractReceiver.create(response -> {
                    final List<DemographicSuggestion> suggestions = new ArrayList<DemographicSuggestion>(
                            response.size());
                    for (final GbstDemographicProxy demographic : response)
                        if (demographic != null)
                            suggestions.add(new DemographicSuggestion(demographic));

                    // Any non-empty list gets a top hit, because no scoring is done here.
                    if (suggestions.size() > 0)
                        suggestions.get(0).setTopHit(true);

                    final List<DemographicSuggestion> cappedSuggestions = suggestions.subList(0,
                            Math.min(suggestions.size(), maxResults));
                    final boolean more = suggestions.size() > maxResults;
                    // Inside the lambda, this still refers to the enclosing
                    // GbstDemographicSuggestBoxSearch, since a lambda does not bind its own this.
                    callback.onSuggestionsReady(query, new Response<GbstDemographicProxy>(this,
                            cappedSuggestions, more));
                }));
    }

    @Override
    public void findExact(String query, final FindExactCallback<GbstDemographicProxy> callback) {
        gbstContextProvider.get().findDemographic(query)
                .fire(new AbstractReceiver<GbstDemographicProxy>() {

                    @Override
                    public void onSuccess(GbstDemographicProxy response) {
                        callback.onComplete(response);
                    }

                    @Override
                    public void onFailure(InvocationFailure failure) {
                        // Failure is turned into null so that the callback always hears back.
                        callback.onComplete(null);
                    }
                });
    }

}
