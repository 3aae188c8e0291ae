/*
 * Offers placer names from a list for a suggest box. findMatches puts a name equal to the query,
 * ignoring case, first as the top hit. Up to the limit, it then adds other names that contain the
 * query anywhere, ignoring case, sorted with String.compareTo. findExact returns only the exact
 * match, or null.
 */
package au.com.bravitro.trademax.client.widget.orderpad.direct.component;

import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class InstoPlacerSearch implements SuggestBoxSearch<String> {

  public static class InstoPlacerSuggestion implements Suggestion<String> {

    private final String placer;
    private final boolean topHit;

    public InstoPlacerSuggestion(String placer, boolean topHit) {
      this.placer = placer;
      this.topHit = topHit;
    }

    @Override
    public String getSuggestionText() {
      return placer;
    }

    @Override
    public String getReplacementText() {
      return placer;
    }

    @Override
    public boolean isTopHit() {
      return this.topHit;
    }

    @Override
    public String getUnderlyingObject() {
      return this.placer;
    }

  }

  /**
   * Empty until setPlacers is called, so both searches find nothing before then.
   */
  private List<String> placers = Collections.emptyList();

  public InstoPlacerSearch() {

  }

  public void setPlacers(List<String> placers) {
    this.placers = placers;
  }

  @Override
  public void findMatches(String query, int maxResults, Callback<String> callback) {
    String topHit = null;

    for (String placer : placers) {
      if (query.equalsIgnoreCase(placer)) {
        topHit = placer;
        break;
      }
    }

    int found = (topHit != null) ? 1 : 0;

    List<InstoPlacerSuggestion> suggestions = new ArrayList<InstoPlacerSuggestion>();
    for (String placer : placers) {
      // An empty query is contained in every name, so it lists the first names up to the limit.
      // equalsIgnoreCase drops every name equal to the top hit apart from case, e.g. both "smith"
      // and "SMITH" for the query "Smith".
      if (placer.toLowerCase().contains(query.toLowerCase()) && !placer.equalsIgnoreCase(topHit)) {
        suggestions.add(new InstoPlacerSuggestion(placer, false));

        if (suggestions.size() + found >= maxResults) {
          break;
        }
      }
    }

    // compareTo is case-sensitive, so names starting with an uppercase letter sort before
    // lowercase ones.
    Collections.sort(suggestions, new Comparator<InstoPlacerSuggestion>() {
      @Override
      public int compare(InstoPlacerSuggestion o1, InstoPlacerSuggestion o2) {
        return o1.getUnderlyingObject().compareTo(o2.getUnderlyingObject());
      }
    });

    if (topHit != null) {
      // make sure we insert this at the top
      suggestions.add(0, new InstoPlacerSuggestion(topHit, true));
    }

    callback.onSuggestionsReady(query, new SuggestBoxSearch.Response<String>(
        this, suggestions, false));
  }

  @Override
  public void findExact(String query, FindExactCallback<String> callback) {
    String topHit = null;

    for (String placer : placers) {
      if (query.equalsIgnoreCase(placer)) {
        topHit = placer;
        break;
      }
    }

    callback.onComplete(topHit);
  }

}
