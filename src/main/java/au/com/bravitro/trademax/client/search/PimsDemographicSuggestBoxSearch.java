/*
 * Supplies demographic suggestions from PimsContext. findMatches asks for one more row than
 * maxResults and skips null entries. It marks the first remaining entry as the top hit, then caps
 * the list and reports whether more remain. findExact converts a failed lookup into a null result,
 * so its callback completes on both success and failure.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.pims.PimsDemographicProxy;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

public class PimsDemographicSuggestBoxSearch implements SuggestBoxSearch<PimsDemographicProxy> {
	
	/**
	 * The description property value serves as both the shown text and the inserted text.
	 */
	private static class DemographicSuggestion implements Suggestion<PimsDemographicProxy>{
		private final PimsDemographicProxy demographic;
		private boolean topHit;

        /**
         * topHit stays false unless findMatches sets it on the first entry.
         */
        private DemographicSuggestion(PimsDemographicProxy demographic) {
			this.demographic = demographic;
		}

        private void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

		@Override public String getSuggestionText() {
			return demographic.descriptionProperty().get();
		}

        @Override public String getReplacementText() {
            return demographic.descriptionProperty().get();
        }

        @Override public boolean isTopHit() {
            return topHit;
		}

        @Override public PimsDemographicProxy getUnderlyingObject() {
            return demographic;
        }
	}

	private final Provider<PimsContext> pimsContextProvider;
	
	public PimsDemographicSuggestBoxSearch(Provider<PimsContext> pimsContextProvider) {
		this.pimsContextProvider = pimsContextProvider;
	}

    @Override
	public void findMatches(String query, final int maxResults, final Callback<PimsDemographicProxy> callback) {
		// The extra row is the sentinel that tells findMatches whether more results exist than it
		// shows.
		pimsContextProvider.get().findDemographics(query, maxResults+1).fire(new AbstractReceiver<List<PimsDemographicProxy>>() {
			@Override public void onSuccess(List<PimsDemographicProxy> response) {
				List<DemographicSuggestion> suggestions = new ArrayList<>(response.size());
				for (PimsDemographicProxy demographic : response) {
					// Null entries are dropped before counting, so they lower the count. For
					// example, with maxResults 5 and six rows including one null, five are kept
					// and more is false.
					if(demographic != null) {
						suggestions.add(new DemographicSuggestion(demographic));
					}
				}
				// Only the first non-null entry, in service order, becomes the top hit.
				if (suggestions.size() > 0) {
					suggestions.get(0).setTopHit(true);
				}
				// subList returns a view backed by suggestions, not a copy.
				List<DemographicSuggestion> cappedSuggestions = suggestions.subList(0, Math.min(suggestions.size(), maxResults));
				boolean more = suggestions.size() > maxResults;
                callback.onSuggestionsReady(query, new Response<>(PimsDemographicSuggestBoxSearch.this, cappedSuggestions, more));
			}
		});
	}

    @Override
	public void findExact(String query, final FindExactCallback<PimsDemographicProxy> callback) {
		pimsContextProvider.get().findDemographic(query).fire(new AbstractReceiver<PimsDemographicProxy>() {
			@Override public void onSuccess(PimsDemographicProxy response) {
				callback.onComplete(response);
			}

			@Override
			public void onFailure(InvocationFailure failure) {
				callback.onComplete(null);
			}
		});
	}
}
