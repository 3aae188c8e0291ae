/*
 * Supplies autocomplete suggestions and exact lookups over a fixed in-memory list of branches,
 * matching the typed query against each branch's code and description. findMatches keeps branches
 * whose code or description starts with the query, ignoring case. It then hands them to
 * buildSuggestions, which weights, sorts and marks a top hit, caps the list and reports through
 * the callback. findExact returns the first branch whose code or description equals the query,
 * ignoring case.
 */
package au.com.bravitro.trademax.client.widget.risk;

import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.BranchProxy;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BranchSuggestBoxSearch implements SuggestBoxSearch<BranchProxy> {

	/**
	 * The list is kept as passed in and scanned again on every query, so later changes to it show
	 * up in results.
	 */
	private final List<BranchProxy> branches;
	
	/**
	 * Pairs a branch with its ranking weight; topHit is set only by buildSuggestions, after
	 * sorting.
	 */
	private static class BranchSuggestion implements Suggestion<BranchProxy> {
		
		private final BranchProxy branchProxy;
		private final float weight;
		private boolean topHit;

		public BranchSuggestion(BranchProxy branch, float weight) {
			this.branchProxy = branch;
			this.weight = weight;
		}
		
		private void setTopHit(boolean topHit) {
			this.topHit = topHit;
		}

		@Override
		public String getSuggestionText() {
			// The shown text is the branch code, " - " and the description, while choosing a
			// suggestion puts just the code into the box.
			return new StringBuilder().append(branchProxy.branchIdProperty().getValue().branchCodeProperty().getValue()).append(" - ").append(branchProxy.descriptionProperty().get()).toString();
		}

		@Override
		public String getReplacementText() {
			return branchProxy.branchIdProperty().getValue().branchCodeProperty().getValue();
		}

		@Override
		public boolean isTopHit() {
			return topHit;
		}

		@Override
		public BranchProxy getUnderlyingObject() {
			return branchProxy;
		}
		
	}
	
	public BranchSuggestBoxSearch(List<BranchProxy> branches) {
		this.branches = branches;
	}

	@Override
	public void findMatches(final String query, int maxResults, Callback<BranchProxy> callback) {
		
		Collection<BranchProxy> result = Collections2.filter(branches, new Predicate<BranchProxy>() {
			@Override
			public boolean apply(BranchProxy input) {
				// A branch passes if either its code or its description begins with the query,
				// ignoring case; an empty query matches every branch.
				if (input.branchIdProperty().getValue().branchCodeProperty().getValue().toLowerCase().startsWith(query.toLowerCase()) || input.descriptionProperty().getValue().toLowerCase().startsWith(query.toLowerCase())) {
					return true;
				} else {
					return false;
				}
			}
		});
		
		List<BranchSuggestion> suggestions = buildSuggestions(result, query);
		// subList gives a view of at most maxResults entries, and more tells the caller that
		// matches were left out.
		List<BranchSuggestion> cappedSuggestions = suggestions.subList(0, Math.min(suggestions.size(), maxResults));
		boolean more = suggestions.size() > maxResults;
		callback.onSuggestionsReady(query, new Response<>(this, cappedSuggestions, more));
		
	}
	
	private List<BranchSuggestion> buildSuggestions(Collection<BranchProxy> response, String query) {
		List<BranchSuggestion> suggestions = new ArrayList<>(response.size());
		for (BranchProxy adviserCodeProxy : response) {
			String branchCode = adviserCodeProxy.branchIdProperty().getValue().branchCodeProperty().getValue();
			// Branches that matched only on description keep weight 0, so they sort after the code
			// matches.
			float weight = 0;
			
			// The weight is the share of the code that the query covers: query "AB" on code "ABC1"
			// gives 2 / 4 = 0.5, so shorter codes rank higher for the same prefix.
			if (branchCode.toLowerCase().startsWith(query.toLowerCase())) {
				weight = (float) query.length() / (float) branchCode.length();
			}
			
			if (branchCode.toLowerCase().startsWith(query)) {
				weight += (float) query.length() / (float) branchCode.length();
			}
			
			suggestions.add(new BranchSuggestion(adviserCodeProxy, weight));
		}
		
		// Sorts by descending weight; Collections.sort is stable, so equal weights keep the order
		// of the branch list.
		Collections.sort(suggestions, new Comparator<BranchSuggestion>() {
			@Override
			public int compare(BranchSuggestion o1, BranchSuggestion o2) {
				return Float.compare(o2.weight, o1.weight);
			}
		});
		
		// A top hit is marked only when it is the sole result or strictly outweighs the runner-up;
		// a tie for first leaves none marked.
		if (suggestions.size() == 1) {
			suggestions.get(0).setTopHit(true);
		} else if (suggestions.size() > 1 && suggestions.get(0).weight > suggestions.get(1).weight) {
			suggestions.get(0).setTopHit(true);
		}
		
		return suggestions;
	}
	

	@Override
	public void findExact(final String query, FindExactCallback<BranchProxy> callback) {
		Collection<BranchProxy> result = Collections2.filter(branches, new Predicate<BranchProxy>() {
			@Override
			public boolean apply(BranchProxy input) {
				if (input.branchIdProperty().getValue().branchCodeProperty().getValue().equalsIgnoreCase(query) || input.descriptionProperty().getValue().equalsIgnoreCase(query)) {
					return true;
				} else {
					return false;
				}
			}
		});
		// The first match in list order is returned, or null when nothing matches.
		callback.onComplete(result.size() > 0 ? result.iterator().next() : null);
	}


}
