/*
 * Ranks insto fast codes from a list for a suggest box. findMatches puts a code that equals the
 * query, ignoring case, first as the top hit. After it come codes whose name starts with the
 * query, ignoring case, sorted by name. findExact returns only the exact code match, or null. Both
 * scan the list given to the constructor and answer synchronously.
 */
package au.com.bravitro.trademax.client.widget.orderpad.direct.component;

import au.com.bravitro.trademax.client.domain.InstoFastCodeProxy;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class InstoFastCodeSearch implements SuggestBoxSearch<InstoFastCodeProxy> {

  /**
   * Shows "code - name" in the list but writes only the code into the box when chosen.
   */
  public static class InstoFastCodeSuggestion implements Suggestion<InstoFastCodeProxy> {

    private final InstoFastCodeProxy instoFastCode;
    private final boolean topHit;

    public InstoFastCodeSuggestion(InstoFastCodeProxy instoFastCode, boolean topHit) {
      this.instoFastCode = instoFastCode;
      this.topHit = topHit;
    }

    @Override
    public String getSuggestionText() {
      return instoFastCode.getCode() + " - " + instoFastCode.getName();
    }

    @Override
    public String getReplacementText() {
      return instoFastCode.getCode();
    }

    @Override
    public boolean isTopHit() {
      return this.topHit;
    }

    @Override
    public InstoFastCodeProxy getUnderlyingObject() {
      return this.instoFastCode;
    }

  }

  private final List<InstoFastCodeProxy> instoFastCodes;

  public InstoFastCodeSearch(List<InstoFastCodeProxy> instoFastCodes) {
    this.instoFastCodes = instoFastCodes;
  }

  @Override
  public void findMatches(String query, int maxResults, Callback<InstoFastCodeProxy> callback) {
    InstoFastCodeProxy topHit = null;
    for (InstoFastCodeProxy instoFastCode : instoFastCodes) {
      if (query.equalsIgnoreCase(instoFastCode.getCode())) {
        topHit = instoFastCode;
        break;
      }
    }

    int found = (topHit != null) ? 1 : 0;

    List<InstoFastCodeSuggestion> suggestions = new ArrayList<InstoFastCodeSearch.InstoFastCodeSuggestion>();
    for (InstoFastCodeProxy instoFastCode : instoFastCodes) {
      // The identity check keeps the top hit out of the name matches even when its name also
      // starts with the query.
      if (instoFastCode.getName().toLowerCase().startsWith(query.toLowerCase())
          && instoFastCode != topHit) {
        suggestions.add(new InstoFastCodeSuggestion(instoFastCode, false));
        // found reserves a slot for the top hit: with maxResults 5 and a code match, at most 4
        // name matches are kept. The check runs after adding and before sorting, so the kept ones
        // are the first in list order, not the first alphabetically.
        if (suggestions.size() + found >= maxResults) {
          break;
        }
      }
    }

    Collections.sort(suggestions, new Comparator<InstoFastCodeSuggestion>() {
      @Override
      public int compare(InstoFastCodeSuggestion o1, InstoFastCodeSuggestion o2) {
        return o1.getUnderlyingObject().getName().compareTo(o2.getUnderlyingObject().getName());
      }
    });

    if (topHit != null) {
      // make sure we insert this at the top
      suggestions.add(0, new InstoFastCodeSuggestion(topHit, true));
    }

    callback.onSuggestionsReady(query, new SuggestBoxSearch.Response<InstoFastCodeProxy>(this,
        suggestions, false));
  }

  @Override
  public void findExact(String query, FindExactCallback<InstoFastCodeProxy> callback) {
    InstoFastCodeProxy topHit = null;
    for (InstoFastCodeProxy instoFastCode : instoFastCodes) {
      if (query.equalsIgnoreCase(instoFastCode.getCode())) {
        topHit = instoFastCode;
        break;
      }
    }

    callback.onComplete(topHit);
  }

}
