/*
 * Offers capacity-of-participant values to a suggest box by the first letter typed. Both
 * findMatches and findExact read only query.charAt(0): lowercase 'a', 'm' and 'p' pick AGENCY,
 * MIXED and PRINCIPAL. Any other first letter, uppercase included, picks nothing. In that case
 * findMatches falls back to every enum value and findExact reports null. Both answer synchronously
 * through the callback passed in.
 */
package au.com.bravitro.trademax.client.widget.orderpad.direct.component;

import au.com.bravitro.trademax.client.domain.types.CapacityOfParticipantTypeProxy;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.dionglobal.trademax.common.util.EnumUtil;

import java.util.ArrayList;
import java.util.List;

public class CapacityOfParticipantSearch implements
    SuggestBoxSearch<CapacityOfParticipantTypeProxy> {

  /**
   * Wraps one value. The shown text and the replacement text are both its camel-case name from
   * EnumUtil, so choosing it writes the same text the list shows.
   */
  public static class CapacityOfParticipantTypeProxySuggestion implements
      Suggestion<CapacityOfParticipantTypeProxy> {

    private final CapacityOfParticipantTypeProxy capacityOfParticipantType;
    private final boolean topHit;

    public CapacityOfParticipantTypeProxySuggestion(CapacityOfParticipantTypeProxy capacityOfParticipantType, boolean topHit) {
      this.capacityOfParticipantType = capacityOfParticipantType;
      this.topHit = topHit;
    }

    @Override
    public String getSuggestionText() {
      return EnumUtil.getNameAsCamelCase(capacityOfParticipantType);
    }

    @Override
    public String getReplacementText() {
      return EnumUtil.getNameAsCamelCase(capacityOfParticipantType);
    }

    @Override
    public boolean isTopHit() {
      return topHit;
    }

    @Override
    public CapacityOfParticipantTypeProxy getUnderlyingObject() {
      return capacityOfParticipantType;
    }

  }

  @Override
  public void findMatches(String query, int maxResults, Callback<CapacityOfParticipantTypeProxy> callback) {
    List<CapacityOfParticipantTypeProxySuggestion> suggestions = new ArrayList<CapacityOfParticipantTypeProxySuggestion>();

    // An empty query skips the switch, so suggestions stays empty and the full list below is used.
    if (query.length() > 0) {
      switch (query.charAt(0)) {
      case 'a':
        suggestions.add(new CapacityOfParticipantTypeProxySuggestion(CapacityOfParticipantTypeProxy.AGENCY, true));
        break;

      case 'm':
        suggestions.add(new CapacityOfParticipantTypeProxySuggestion(CapacityOfParticipantTypeProxy.MIXED, true));
        break;

      case 'p':
        suggestions.add(new CapacityOfParticipantTypeProxySuggestion(CapacityOfParticipantTypeProxy.PRINCIPAL, true));
        break;

      default:
        break;
      }
    }

    // Reached when the first letter matched nothing, e.g. "x" or "A". Every enum value is then
    // offered in declaration order, with topHit false.
    if (suggestions.isEmpty()) {
      for (CapacityOfParticipantTypeProxy capacityOfParticipantType : CapacityOfParticipantTypeProxy.values()) {
        suggestions.add(new CapacityOfParticipantTypeProxySuggestion(capacityOfParticipantType, false));
      }
    }

    callback.onSuggestionsReady(query, new SuggestBoxSearch.Response<CapacityOfParticipantTypeProxy>(this, suggestions, false));
  }

  @Override
  public void findExact(String query, FindExactCallback<CapacityOfParticipantTypeProxy> callback) {
    CapacityOfParticipantTypeProxy match = null;

    // Only the first letter counts, so "px" still resolves to PRINCIPAL. An empty or unmatched
    // query completes with null.
    if (query.length() > 0) {
      switch (query.charAt(0)) {
      case 'a':
        match = CapacityOfParticipantTypeProxy.AGENCY;
        break;

      case 'm':
        match = CapacityOfParticipantTypeProxy.MIXED;
        break;

      case 'p':
        match = CapacityOfParticipantTypeProxy.PRINCIPAL;
        break;

      default:
        break;
      }
    }

    callback.onComplete(match);
  }

}
