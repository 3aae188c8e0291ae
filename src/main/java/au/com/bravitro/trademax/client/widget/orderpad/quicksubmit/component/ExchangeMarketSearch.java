/*
 * Maps typed text to an exchange market for an order destination box, limited to a permitted
 * collection. Both findMatches and findExact decide by the query's first character alone: 'a', 'b'
 * and 'c' pick ASX, AU and CXA, and only if that market is permitted. findMatches returns the
 * picked market as a single top hit or, failing that, all permitted markets. findExact returns the
 * picked market or null.
 */
package au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.PermittedOrderTypesCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.collections.ObservableList;

import static au.com.bravitro.trademax.client.domain.trading.ExchangeMarket.ASX;
import static au.com.bravitro.trademax.client.domain.trading.ExchangeMarket.AU;
import static au.com.bravitro.trademax.client.domain.trading.ExchangeMarket.CXA;

public class ExchangeMarketSearch implements SuggestBoxSearch<ExchangeMarket> {
    private final Collection<ExchangeMarket> orderDestinationsOptions;

    public static class ExchangeMarketSuggestion implements Suggestion<ExchangeMarket> {
        private final ExchangeMarket exchangeMarket;
        private final boolean topHit;

        public ExchangeMarketSuggestion(ExchangeMarket exchangeMarket, boolean topHit) {
            this.exchangeMarket = exchangeMarket;
            this.topHit = topHit;
        }

        @Override
        public String getSuggestionText() {
            // The AU market is shown as "Best" instead of its display name; the replacement text
            // below follows the same rule so the box shows what the list showed.
            if(exchangeMarket == ExchangeMarket.AU) {
                return "Best";
            }

            return exchangeMarket.getDisplayName();
        }

        @Override
        public String getReplacementText() {
          if (exchangeMarket == ExchangeMarket.AU) {
            return "Best";
          }

          return exchangeMarket.getDisplayName();
        }

        @Override
        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public ExchangeMarket getUnderlyingObject() {
            return exchangeMarket;
        }
    }

    public ExchangeMarketSearch(PermittedOrderTypesCache permittedOrderTypesCache) {
        // Takes the permitted markets from the cache's current data at construction time.
        orderDestinationsOptions = permittedOrderTypesCache.getData().getPermittedExchangeMarkets();
    }

    /**
     * Keeps the list itself, so markets added to or removed from it later are seen by later
     * searches.
     */
    public ExchangeMarketSearch(ObservableList<ExchangeMarket> orderDestinationOptions) {
        this.orderDestinationsOptions = orderDestinationOptions;
    }

    @Override
    public void findMatches(String query, int maxResults, Callback<ExchangeMarket> callback) {
        List<ExchangeMarketSuggestion> suggestions = new ArrayList<>();

        if (query.length() > 0) {
            // Only this character is looked at, and compared case-sensitively: "asx" and "a" both
            // pick ASX, while "A" or "x" pick nothing.
            char firstChar = query.charAt(0);

            switch (firstChar) {
                case 'a':
                    if (orderDestinationsOptions.contains(ASX)) {
                        suggestions.add(new ExchangeMarketSuggestion(ASX, true));
                    }
                    break;
                case 'b':
                    if (orderDestinationsOptions.contains(AU)) {
                        suggestions.add(new ExchangeMarketSuggestion(AU, true));
                    }
                    break;
                case 'c':
                    if (orderDestinationsOptions.contains(CXA)) {
                        suggestions.add(new ExchangeMarketSuggestion(CXA, true));
                    }
                    break;
            }
        }

        // With no pick, because the query is empty, its first character is not a lowercase 'a',
        // 'b' or 'c', or the picked market is not permitted, every permitted market is listed in
        // iteration order with no top hit.
        if (suggestions.isEmpty()) {
            for (ExchangeMarket exchangeMarket : orderDestinationsOptions) {
                suggestions.add(new ExchangeMarketSuggestion(exchangeMarket,false));
            }
        }

        callback.onSuggestionsReady(query, new Response<ExchangeMarket>(this, suggestions, false));
    }

    @Override
    public void findExact(String query, FindExactCallback<ExchangeMarket> callback) {
        ExchangeMarket match = null;

        if (query.length() > 0) {
            // Same first-character rule as findMatches, so the rest of the text is ignored:
            // "bogus" resolves to AU when AU is permitted.
            char firstChar = query.charAt(0);

            switch (firstChar) {
                case 'a':
                    if (orderDestinationsOptions.contains(ASX)) {
                        match = ASX;
                    }
                    break;
                case 'b':
                    if (orderDestinationsOptions.contains(AU)) {
                        match = AU;
                    }
                    break;
                case 'c':
                    if (orderDestinationsOptions.contains(CXA)) {
                        match = CXA;
                    }
                    break;
            }
        }

        // match stays null for an empty query, an unmapped first character or a market outside the
        // permitted collection; unlike findMatches there is no fallback.
        callback.onComplete(match);
    }
}
