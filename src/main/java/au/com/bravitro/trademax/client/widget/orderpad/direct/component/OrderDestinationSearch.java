/*
 * Maps the first typed letters to order destinations, limited to the options passed to the
 * constructor. findMatches marks the enabled destinations picked by the first letter as top hits,
 * and falls back to all options when none is picked. findExact resolves to at most one enabled
 * destination, or null. Only lowercase letters are handled, so uppercase input picks nothing. 'i'
 * is shared by INSTINET and IRESS44, and the two methods settle it differently.
 */
package au.com.bravitro.trademax.client.widget.orderpad.direct.component;

import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrderDestinationSearch implements
    SuggestBoxSearch<OrderDestinationTypeProxy> {

  /**
   * Shows and writes back the destination's display name.
   */
  public static class OrderDestinationTypeProxySuggestion implements
      Suggestion<OrderDestinationTypeProxy> {

    private final OrderDestinationTypeProxy orderDestination;
    private final boolean topHit;

    public OrderDestinationTypeProxySuggestion(OrderDestinationTypeProxy orderDestination, boolean topHit) {
      this.orderDestination = orderDestination;
      this.topHit = topHit;
    }

    @Override
    public String getSuggestionText() {
      return orderDestination.getDisplayName();
    }

    @Override
    public String getReplacementText() {
      return orderDestination.getDisplayName();
    }

    @Override
    public boolean isTopHit() {
      return topHit;
    }

    @Override
    public OrderDestinationTypeProxy getUnderlyingObject() {
      return orderDestination;
    }

  }

  /**
   * Decides which destinations either method may return. Its iteration order sets the order of the
   * fallback list.
   */
  private final Collection<OrderDestinationTypeProxy> orderDestinationsOptions;

  public OrderDestinationSearch(Collection<OrderDestinationTypeProxy> orderDestinationsOptions) {
    this.orderDestinationsOptions = orderDestinationsOptions;
  }

  @Override
  public void findMatches(String query, int maxResults,
      Callback<OrderDestinationTypeProxy> callback) {
    List<OrderDestinationTypeProxySuggestion> suggestions = new ArrayList<OrderDestinationTypeProxySuggestion>();

    // Each case adds its destination only when it is in the options, so a letter for a disabled
    // destination leaves the list empty and leads to the full fallback.
    if (query.length() > 0) {
      switch (query.charAt(0)) {
      case 'f':
        if (orderDestinationsOptions
            .contains(OrderDestinationTypeProxy.FIX_SERVICE)) {
          suggestions.add(new OrderDestinationTypeProxySuggestion(
              OrderDestinationTypeProxy.FIX_SERVICE, true));
        }
        break;

      case 'i':
        // A lone "i" offers both INSTINET and IRESS44 when enabled, "in..." narrows to INSTINET
        // and "ir..." to IRESS44. Other second letters, e.g. "ix", add neither.
        if ((query.length() == 1 || (query.length() > 1 && query
            .startsWith("in")))
            && orderDestinationsOptions
                .contains(OrderDestinationTypeProxy.INSTINET)) {
          suggestions.add(new OrderDestinationTypeProxySuggestion(
              OrderDestinationTypeProxy.INSTINET, true));
        }

        if ((query.length() == 1 || (query.length() > 1 && query
            .startsWith("ir")))
            && orderDestinationsOptions
                .contains(OrderDestinationTypeProxy.IRESS44)) {
          suggestions.add(new OrderDestinationTypeProxySuggestion(
              OrderDestinationTypeProxy.IRESS44, true));
        }
        break;

      case 's':
        if (orderDestinationsOptions.contains(OrderDestinationTypeProxy.SOR)) {
          suggestions.add(new OrderDestinationTypeProxySuggestion(
              OrderDestinationTypeProxy.SOR, true));
        }
        break;

      case 'u':
        if (orderDestinationsOptions.contains(OrderDestinationTypeProxy.UBS)) {
          suggestions.add(new OrderDestinationTypeProxySuggestion(
              OrderDestinationTypeProxy.UBS, true));
        }
        break;

      case 'v':
        if (orderDestinationsOptions
            .contains(OrderDestinationTypeProxy.VELOCITY_TRADE)) {
          suggestions.add(new OrderDestinationTypeProxySuggestion(
              OrderDestinationTypeProxy.VELOCITY_TRADE, true));
        }
        break;

      default:
        break;
      }
    }

    // Lists every option in the collection's iteration order, none marked as top hit, e.g. for an
    // empty query or "x".
    if (suggestions.isEmpty()) {
      for (OrderDestinationTypeProxy orderDestination : orderDestinationsOptions) {
        suggestions.add(new OrderDestinationTypeProxySuggestion(orderDestination, false));
      }
    }

    callback.onSuggestionsReady(query, new SuggestBoxSearch.Response<OrderDestinationTypeProxy>(
        this, suggestions, false));
  }

  @Override
  public void findExact(String query, FindExactCallback<OrderDestinationTypeProxy> callback) {
    OrderDestinationTypeProxy match = null;

    if (query.length() > 0) {
      switch (query.charAt(0)) {
      case 'f':
        if (orderDestinationsOptions
            .contains(OrderDestinationTypeProxy.FIX_SERVICE)) {
          match = OrderDestinationTypeProxy.FIX_SERVICE;
        }
        break;

      case 'i':
        boolean instinetEnabled =
            orderDestinationsOptions.contains(OrderDestinationTypeProxy.INSTINET);
        boolean iress44Enabled = orderDestinationsOptions.contains(OrderDestinationTypeProxy.IRESS44);

        // With only one of the two enabled, any query starting with 'i' resolves to it. So "ix"
        // gives IRESS44 when only IRESS44 is on, though findMatches lists all options for "ix".
        // The break leaves the outer switch.
        if (instinetEnabled && !iress44Enabled) {
          match = OrderDestinationTypeProxy.INSTINET;
          break;
        }

        if (iress44Enabled && !instinetEnabled) {
          match = OrderDestinationTypeProxy.IRESS44;
          break;
        }

        // With both enabled the second letter decides, and a lone "i" or a second letter such as
        // "x" leaves match null. The inner break leaves only the inner switch, and the break below
        // then leaves the outer one.
        if (instinetEnabled && iress44Enabled) {
          if (query.length() > 1) {
            switch (query.charAt(1)) {
            case 'n':
              match = OrderDestinationTypeProxy.INSTINET;
              break;

            case 'r':
              match = OrderDestinationTypeProxy.IRESS44;
              break;

            default:
              break;
            }
          }
        }
        break;

      case 's':
        if (orderDestinationsOptions.contains(OrderDestinationTypeProxy.SOR)) {
          match = OrderDestinationTypeProxy.SOR;
        }
        break;

      case 'u':
        if (orderDestinationsOptions.contains(OrderDestinationTypeProxy.UBS)) {
          match = OrderDestinationTypeProxy.UBS;
        }
        break;

      case 'v':
        if (orderDestinationsOptions
            .contains(OrderDestinationTypeProxy.VELOCITY_TRADE)) {
          match = OrderDestinationTypeProxy.VELOCITY_TRADE;
        }
        break;

      default:
        break;
      }
    }

    // An empty query, or an unhandled or disabled first letter, completes with null.
    callback.onComplete(match);
  }

}
