/*
 * Searches instrument codes for a suggest box, filtered by sets of instrument types and exchange
 * markets and by whether combinations are included. All filters default to everything. findMatches
 * sends the query and filters to the client context, keeps at most maxResults results in the
 * returned order, and flags as top hits the results whose code and exchange equal the query,
 * either as typed or with any exchange suffix added. findExact uses the same filters for an
 * exact-code lookup, and asInstrumentCode turns a search result into an InstrumentCode. The
 * filters are plain fields read at call time, so changing them affects only later searches.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.InstrumentCodeSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link SuggestBoxSearch} which searches for {@link InstrumentCode}s.
 */
public class InstrumentCodeSearch implements SuggestBoxSearch<InstrumentCode> {

    /**
     * Wraps one search result; its top-hit flag is decided when the suggestion is built, in
     * findMatches.
     */
    public static class InstrumentCodeSuggestion implements Suggestion<InstrumentCode> {

        private final InstrumentCodeSearchResultProxy searchResult;
        private boolean topHit;

        public InstrumentCodeSuggestion(InstrumentCodeSearchResultProxy searchResult, boolean topHit) {
            this.searchResult = searchResult;
            this.topHit = topHit;
        }

        @Override
        public String getSuggestionText() {
            String exchangeDisplayName = searchResult.getExchangeMarket().getDisplayName();
            // Display text is code.exchange - description, while getReplacementText drops the
            // description and leaves code.exchange.
            return String.format("%s.%s - %s", searchResult.getSecurityCode(), exchangeDisplayName,
                    searchResult.getInstrumentDescription());
        }

        @Override
        public String getReplacementText() {
            String exchangeDisplayName = searchResult.getExchangeMarket().getDisplayName();

            return String.format("%s.%s", searchResult.getSecurityCode(), exchangeDisplayName);
        }

        public void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

        @Override
        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public InstrumentCode getUnderlyingObject() {
            // Builds a new InstrumentCode from the search result on each call.
            return asInstrumentCode(searchResult);
        }

    }

    private final Provider<ClientContext> clientContextProvider;

    /**
     * These filter fields start with every enum constant and are passed unchanged to both context
     * calls. The set setters store the given set itself, so later changes to that set show up in
     * later searches.
     */
    private Set<InstrumentType> instrumentTypes = EnumSet.allOf(InstrumentType.class);
    private Set<ExchangeMarket> exchangeMarkets = EnumSet.allOf(ExchangeMarket.class);
    private boolean includeCombinations = true;

    public InstrumentCodeSearch(Provider<ClientContext> clientContextProvider) {
        this.clientContextProvider = clientContextProvider;
    }

    public void setIncludeCombinations(boolean includeCombinations) {
        this.includeCombinations = includeCombinations;
    }

    /**
     * The single-value setters narrow a filter to one constant; all four filter setters return
     * this for chaining, while setIncludeCombinations returns nothing.
     */
    public InstrumentCodeSearch setInstrumentType(InstrumentType instrumentType) {
        return setInstrumentTypes(EnumSet.of(instrumentType));
    }

    public InstrumentCodeSearch setInstrumentTypes(Set<InstrumentType> instrumentTypes) {
        this.instrumentTypes = instrumentTypes;
        return this;
    }

    public InstrumentCodeSearch setExchangeMarket(ExchangeMarket exchangeMarket) {
        return setExchangeMarkets(EnumSet.of(exchangeMarket));
    }

    public InstrumentCodeSearch setExchangeMarkets(Set<ExchangeMarket> exchangeMarkets) {
        this.exchangeMarkets = exchangeMarkets;
        return this;
    }

    public SuggestBoxSearchCategory<InstrumentCode> asSuggestBoxSearchCategory(String categoryName,
            int maxResults) {
        return new SuggestBoxSearchCategory<InstrumentCode>(categoryName, this, maxResults);
    }

    @Override
    public void findMatches(final String query, final int maxResults,
            final Callback<InstrumentCode> callback) {

        final int oneMoreThanMax = maxResults + 1;
        final Set<String> topHitQueries = getExchangeSpecificTopHits(query);
        clientContextProvider
                .get()
                .searchInstrumentCodes(query, oneMoreThanMax, includeCombinations, instrumentTypes,
                        exchangeMarkets)
                .fire(new AbstractReceiver<List<InstrumentCodeSearchResultProxy>>() {

                    @Override
                    public void onSuccess(List<InstrumentCodeSearchResultProxy> response) {
                        // A result count equal to maxResults + 1 signals more suggestions, because
                        // the extra result is never shown.
                        final boolean moreSuggestions = response.size() == oneMoreThanMax;
                        final List<Suggestion<InstrumentCode>> suggestions = new ArrayList<Suggestion<InstrumentCode>>(
                                maxResults);
                        for (InstrumentCodeSearchResultProxy searchResult : response) {
                            // The loop stops at maxResults, which drops the extra requested
                            // result.
                            if (suggestions.size() >= maxResults) {
                                break;
                            }
                            // The security code is uppercased but the exchange display name is
                            // used as is; e.g. code "abc" on a market displayed as "X" gives
                            // "ABC.X".
                            String securityAndExchangeCode = new StringBuilder(String
                                    .valueOf(searchResult.getSecurityCode().toUpperCase()))
                                    .append('.')
                                    .append(searchResult.getExchangeMarket().getDisplayName())
                                    .toString();
                            // A result is a top hit if that string equals the uppercased query, as
                            // for query "abc.X", or is among the query joined to each exchange
                            // suffix, as for query "abc". Several results can be top hits at once.
                            boolean topHit = (securityAndExchangeCode.equals(query.toUpperCase()) || topHitQueries
                                    .contains(securityAndExchangeCode));
                            suggestions.add(new InstrumentCodeSuggestion(searchResult, topHit));
                        }

                        callback.onSuggestionsReady(query, new Response<InstrumentCode>(
                                InstrumentCodeSearch.this, suggestions, moreSuggestions));
                    }

                });
    }

    private Set<String> getExchangeSpecificTopHits(String query) {
        // The set holds the uppercased query with each exchange display name appended, taken from
        // all ExchangeMarket values rather than only the configured filter.
        Set<String> topHitQueries = new HashSet<String>(ExchangeMarket.values().length);
        for (ExchangeMarket exchange : ExchangeMarket.values()) {
            topHitQueries.add(new StringBuilder(String.valueOf(query.toUpperCase())).append(".")
                    .append(exchange.getDisplayName()).toString());
        }
        return topHitQueries;
    }

    @Override
    public void findExact(String query, final FindExactCallback<InstrumentCode> callback) {
        clientContextProvider.get()
                .findInstrumentCodeWithExactCode(query, includeCombinations, instrumentTypes,
                        exchangeMarkets)
                .fire(new AbstractReceiver<InstrumentCodeSearchResultProxy>() {

                    @Override
                    public void onSuccess(InstrumentCodeSearchResultProxy response) {
                        // A null response is passed on as null rather than converted.
                        callback.onComplete(response != null ? asInstrumentCode(response) : null);
                    }
                });
    }

    public static InstrumentCode asInstrumentCode(InstrumentCodeSearchResultProxy searchResultProxy) {
        // Returns null for a null result; otherwise it pairs the result's instrument id with its
        // exchange market and currency code.
        return (searchResultProxy != null) ? new InstrumentCode(InstrumentId
                .forId(searchResultProxy.getInstrumentId()), searchResultProxy.getExchangeMarket(),
                searchResultProxy.getCurrencyCode()) : null;
    }

}
