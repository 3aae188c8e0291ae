/*
 * Offers currency codes from a fixed collection as suggestions and resolves typed text to one
 * code, reporting both results through callbacks. findMatches builds a suggestion list by
 * case-insensitive prefix and hands it to the callback in one Response. findExact looks for a full
 * case-insensitive match. The collection passed to the constructor is kept by reference, so later
 * changes to it show in later searches.
 */
package au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component;

import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CurrencyCodeSearch implements SuggestBoxSearch<String> {
    private final Collection<String> currencyCodeOptions;

    public static class CurrencyCodeSuggestion implements Suggestion<String> {
        private final String currencyCode;
        private final boolean topHit;

        public CurrencyCodeSuggestion(String currencyCode, boolean topHit) {
            this.currencyCode = currencyCode;
            this.topHit = topHit;
        }

        @Override
        public String getSuggestionText() {
            return currencyCode;
        }

        @Override
        public String getReplacementText() {
            return currencyCode;
        }

        @Override
        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public String getUnderlyingObject() {
            return currencyCode;
        }
    }

    public CurrencyCodeSearch(Collection<String> currencyCodeOptions) {
        this.currencyCodeOptions = currencyCodeOptions;
    }

    @Override
    public void findMatches(String query, int maxResults, Callback<String> callback) {
        List<CurrencyCodeSuggestion> suggestions = new ArrayList<>();

        // Both sides are upper-cased so matching ignores case, while each suggestion keeps the
        // option's own spelling; e.g. with options AUD and USD, query "au" suggests AUD without
        // top hit since "AU" differs from "AUD", whereas "aud" marks it as top hit.
        if (query.length() > 0) {
            final String upperQuery = query.toUpperCase();

            for (String currencyCode : currencyCodeOptions) {
                final String cc = currencyCode.toUpperCase();

                if (cc.startsWith(upperQuery)) {
                    suggestions.add(new CurrencyCodeSuggestion(currencyCode, cc.equals(upperQuery)));
                }
            }
        }

        // An empty query or one matching nothing falls back to every option, none marked top hit,
        // so the list is empty only when the options are.
        if (suggestions.isEmpty()) {
            for (String currencyCode : currencyCodeOptions) {
                suggestions.add(new CurrencyCodeSuggestion(currencyCode, false));
            }
        }

        callback.onSuggestionsReady(query, new Response<String>(this, suggestions, false));
    }

    @Override
    public void findExact(String query, FindExactCallback<String> callback) {
        if (query.length() > 0) {
            for (String oc : currencyCodeOptions) {
                // The first option equal to the query ignoring case is returned in its own casing,
                // e.g. "usd" yields "USD".
                if (oc.equalsIgnoreCase(query)) {
                    callback.onComplete(oc);
                    return;
                }
            }
        }
        // Reached for an empty query or when no option equals the query ignoring case.
        callback.onComplete(null);
    }
}
