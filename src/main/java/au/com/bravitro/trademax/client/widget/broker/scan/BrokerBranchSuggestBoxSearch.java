/*
 * Offers broker branches as suggestions for a suggest box by matching a typed query against each
 * branch's code and name. findMatches keeps branches whose code or name starts with the query,
 * ignoring case. buildSuggestions scores and sorts them, and the result is capped and passed to
 * the callback. findExact and selectFromQuery instead look for a whole-string match and, when one
 * exists, make it the box's selection. The branch list given to the constructor is shared by every
 * search and read afresh on each call.
 */
package au.com.bravitro.trademax.client.widget.broker.scan;

import au.com.bravitro.trademax.client.domain.broker.BrokerBranchProxy;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrokerBranchSuggestBoxSearch implements SuggestBoxSearch<BrokerBranchProxy> {
	
	/**
	 * Wraps one branch with its match weight. The suggestion text reads as code, a dash, then
	 * name, while the replacement text put into the box is the code alone.
	 */
	public static class BrokerBranchSuggestion implements Suggestion<BrokerBranchProxy> {

		private final BrokerBranchProxy brokerBranchProxy;
		private final float weight;
		/**
		 * Set only by buildSuggestions, for the first suggestion when it is the only one or
		 * strictly outweighs the second.
		 */
		private boolean topHit;
		
		public BrokerBranchSuggestion(BrokerBranchProxy brokerBranchProxy, float weight) {
			this.brokerBranchProxy = brokerBranchProxy;
			this.weight = weight;
		}
		
		private void setTopHit(boolean topHit) {
			this.topHit = topHit;
		}
		
		@Override
		public String getSuggestionText() {
			return new StringBuilder(String.valueOf(brokerBranchProxy.branchProperty().get())).append(" - ").append(brokerBranchProxy.nameProperty().get()).toString();
		}

		@Override
		public String getReplacementText() {
			return brokerBranchProxy.branchProperty().get();
		}

		@Override
		public boolean isTopHit() {
			return topHit;
		}

		@Override
		public BrokerBranchProxy getUnderlyingObject() {
			return brokerBranchProxy;
		}
		
	}
	
	private final List<BrokerBranchProxy> branches;
	
	public BrokerBranchSuggestBoxSearch(List<BrokerBranchProxy> branches) {
		this.branches = branches;
	}
	
	@Override
	public void findMatches(final String query, final int maxResults, final Callback<BrokerBranchProxy> callback) {
		Collection<BrokerBranchProxy> result = Collections2.filter(branches, new Predicate<BrokerBranchProxy>() {
			@Override
			public boolean apply(BrokerBranchProxy input) {
				if(input.branchProperty().getValue().toLowerCase().startsWith(query.toLowerCase()) || 
						input.nameProperty().getValue().toLowerCase().startsWith(query.toLowerCase())) {
					return true;
				} else {
					return false;
				}
			}
		});
		
		List<BrokerBranchSuggestion> suggestions = buildSuggestions(result, query);
		// The sublist is a view of the sorted list, so the highest weights are kept. maxResults
		// must not be negative or subList throws. more is true only when matches were dropped: 7
		// matches with maxResults 5 give 5 suggestions and more set.
		List<BrokerBranchSuggestion> cappedSuggestions = suggestions.subList(0, Math.min(suggestions.size(), maxResults)); 
		boolean more = suggestions.size() > maxResults;
		callback.onSuggestionsReady(query, new Response<>(this, cappedSuggestions, more));
	}

	private List<BrokerBranchSuggestion> buildSuggestions(
			Collection<BrokerBranchProxy> response, String query) {
		
		List<BrokerBranchSuggestion> suggestions = new ArrayList<>(response.size());
		for(BrokerBranchProxy branch: response) {
			// Weight is the fraction of the branch code and name covered by the query prefix
			float weight;
			if(branch.branchProperty().get().toLowerCase().startsWith(query.toLowerCase())) {
				// Example: query "ab" against code "ABC" gives 2/3. If the name "Abbey" also
				// matches, 2/5 is added for a total near 1.07. A query covering more of the text
				// ranks higher.
				weight = (float) query.length() / branch.branchProperty().get().length();
			} else {
				weight = 0.0f;
			}
			if(branch.nameProperty().get().toLowerCase().startsWith(query.toLowerCase())) {
				weight += (float) query.length() / branch.nameProperty().get().length();
			}
			suggestions.add(new BrokerBranchSuggestion(branch, weight));
		}
		// Sorts by weight, highest first. Ties keep their filter order because Collections.sort is
		// stable.
		Collections.sort(suggestions, new Comparator<BrokerBranchSuggestion>() {
			@Override
			public int compare(BrokerBranchSuggestion o1, BrokerBranchSuggestion o2) {
				return Float.compare(o2.weight, o1.weight);
			}
		});
		// A top hit needs a clear lead: weights 1.0 and 0.5 mark the first, while 0.5 and 0.5 mark
		// none.
		if(suggestions.size() == 1) {
			suggestions.get(0).setTopHit(true);
		} else if(suggestions.size() > 1 && suggestions.get(0).weight > suggestions.get(1).weight) {
			suggestions.get(0).setTopHit(true);
		}
		return suggestions;
	}

	@Override
	public void selectFromQuery(final String query, final SuggestBox<BrokerBranchProxy> suggestBox) {
		findExact(query, new FindExactCallback<BrokerBranchProxy>() {
			@Override
			public void onComplete(BrokerBranchProxy match) {
				if(match != null) {
					suggestBox.setSelectedSuggestion(new BrokerBranchSuggestion(match, 1.0f));
				}
			}
		});
	}

	@Override
	public void findExact(final String query, FindExactCallback<BrokerBranchProxy> callback) {
		Collection<BrokerBranchProxy> result = Collections2.filter(branches, new Predicate<BrokerBranchProxy>() {
			@Override
			public boolean apply(BrokerBranchProxy input) {
				if(input.branchProperty().getValue().equalsIgnoreCase(query) || 
						input.nameProperty().getValue().equalsIgnoreCase(query)) {
					return true;
				} else {
					return false;
				}
			}
		});
		// Hands back the first exact match in list order, or null when nothing matches.
		callback.onComplete(result.size() > 0 ? result.iterator().next() : null);
	}

}
