/*
 * Supplies instrument-code suggestions to a suggest box by asking the ClientContext service for
 * codes that match a query. The service call is filtered by the configured instrument types,
 * exchange markets and combination flag, which are read when each search fires. findMatches
 * requests one row more than it shows, so it can report whether further matches exist. It also
 * marks as top hits the results whose upper-cased code plus exchange display name match the query.
 * findExact passes the same filters to an exact-code lookup. A static helper adapts an
 * InstrumentCodeValue into a partial search result.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.InstrumentCodeSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCodeValue;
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

public class InstrumentCodeSearchResultSearch implements SuggestBoxSearch<InstrumentCodeSearchResultProxy> {
    /**
     * Wraps one search result and shows it as code, dot, exchange display name and description.
     * The replacement text omits the description. For example, code "ABC", display name "X" and
     * description "Alpha" show as "ABC.X - Alpha" and insert "ABC.X".
     */
    public static class InstrumentCodeSuggestion implements Suggestion<InstrumentCodeSearchResultProxy> {
        private final InstrumentCodeSearchResultProxy searchResult;

        private boolean topHit;

        public InstrumentCodeSuggestion(InstrumentCodeSearchResultProxy searchResult, boolean topHit) {
            this.searchResult = searchResult;
            this.topHit = topHit;
        }

        @Override public String getSuggestionText() {
			final String exchangeDisplayName = searchResult.getExchangeMarket().getDisplayName();
            return String.format("%s.%s - %s", searchResult.getSecurityCode(), exchangeDisplayName, searchResult.getInstrumentDescription());
        }

        @Override public String getReplacementText() {
            final String exchangeDisplayName = searchResult.getExchangeMarket().getDisplayName();
            return String.format("%s.%s", searchResult.getSecurityCode(), exchangeDisplayName);
        }

        /**
         * Unlike searchResult, the top-hit flag stays mutable after construction.
         */
        public void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

        @Override public boolean isTopHit() {
            return topHit;
        }

        @Override public InstrumentCodeSearchResultProxy getUnderlyingObject() {
            return searchResult;
        }
    }

    private final Provider<ClientContext> clientContextProvider;

    /**
     * Both filter sets start as every constant of their enum, so an unconfigured search passes
     * every type and every market to the service.
     */
    private Set<InstrumentType> instrumentTypes = EnumSet.allOf(InstrumentType.class);
    private Set<ExchangeMarket> exchangeMarkets = EnumSet.allOf(ExchangeMarket.class);
    private boolean includeCombinations = true;

    public InstrumentCodeSearchResultSearch(Provider<ClientContext> clientContextProvider) {
        this.clientContextProvider = clientContextProvider;
    }

    public void setIncludeCombinations(boolean includeCombinations) {
        this.includeCombinations = includeCombinations;
    }

    /**
     * Replaces the whole current set rather than adding to it. EnumSet.of rejects a null argument
     * with NullPointerException.
     */
    public InstrumentCodeSearchResultSearch setInstrumentType(InstrumentType instrumentType) {
        return setInstrumentTypes(EnumSet.of(instrumentType));
    }

    /**
     * Stores the caller's set by reference, so later changes the caller makes to it reach every
     * search fired afterwards.
     */
    public InstrumentCodeSearchResultSearch setInstrumentTypes(Set<InstrumentType> instrumentTypes) {
        this.instrumentTypes = instrumentTypes;
        return this;
    }

    public InstrumentCodeSearchResultSearch setExchangeMarket(ExchangeMarket exchangeMarket) {
        return setExchangeMarkets(EnumSet.of(exchangeMarket));
    }

    public InstrumentCodeSearchResultSearch setExchangeMarkets(Set<ExchangeMarket> exchangeMarkets) {
        this.exchangeMarkets = exchangeMarkets;
        return this;
    }

    @Override
    public SuggestBoxSearchCategory<InstrumentCodeSearchResultProxy> asSuggestBoxSearchCategory(String categoryName, int maxResults){
        return new SuggestBoxSearchCategory<>(categoryName, this, maxResults);
    }

    @Override
    public void findMatches(final String query, final int maxResults, final Callback<InstrumentCodeSearchResultProxy> callback) {
        // Requesting maxResults + 1 rows lets onSuccess detect that more matches exist without a
        // separate count. For example, maxResults 10 requests 11, and 11 returned rows set
        // moreSuggestions.
        final int oneMoreThanMax = maxResults + 1;

        // Built once from the query before the asynchronous call, and captured by the receiver
        // below.
        final Set<String> topHitQueries = getExchangeSpecificTopHits(query);

        clientContextProvider.get().searchInstrumentCodes(query, oneMoreThanMax, includeCombinations, instrumentTypes, exchangeMarkets)
                .fire(new AbstractReceiver<List<InstrumentCodeSearchResultProxy>>() {
                    @Override public void onSuccess(List<InstrumentCodeSearchResultProxy> response) {
                        // Only a reply of exactly oneMoreThanMax rows counts as "more". A shorter
                        // reply means everything was shown.
                        boolean moreSuggestions = response.size() == oneMoreThanMax;
                        List<Suggestion<InstrumentCodeSearchResultProxy>> suggestions = new ArrayList<>(maxResults);
                        // Trims the sentinel row so at most maxResults suggestions are built. With
                        // 11 rows and a maximum of 10, indexes 0 to 9 are kept.
                        for (InstrumentCodeSearchResultProxy searchResult : response.subList(0, Math.min(response.size(), maxResults))) {
                            // Upper-cases the security code but not the exchange display name. For
                            // example, "abc" on display name "X" gives the key "ABC.X".
                            final String securityAndExchangeCode = new StringBuilder(searchResult.getSecurityCode().toUpperCase()).append('.').append(searchResult.getExchangeMarket().getDisplayName()).toString();
                            // A top hit either equals the upper-cased query, because the full code
                            // was typed, or equals the query plus some exchange suffix, because
                            // only the bare code was typed. For example, the query "abc" marks
                            // "ABC.X" as a top hit.
                            boolean topHit = securityAndExchangeCode.equals(query.toUpperCase()) ||
                                    topHitQueries.contains(securityAndExchangeCode);
                            suggestions.add(new InstrumentCodeSuggestion(searchResult, topHit));
                        }
                        // moreSuggestions tells the caller that matches exist beyond the capped
                        // list.
                        callback.onSuggestionsReady(query, new Response<>(InstrumentCodeSearchResultSearch.this, suggestions, moreSuggestions));
                    }
                });
    }

    /**
     * Produces one "QUERY.NAME" string per ExchangeMarket constant. The set is sized to that count
     * up front.
     */
    private Set<String> getExchangeSpecificTopHits(String query) {
		final Set<String> topHitQueries = new HashSet<>(ExchangeMarket.values().length);
        for (ExchangeMarket exchange : ExchangeMarket.values()) {
            topHitQueries.add(new StringBuilder(query.toUpperCase()).append(".").append(exchange.getDisplayName()).toString());
        }
        return topHitQueries;
    }

    @Override
    public void findExact(String query, final FindExactCallback<InstrumentCodeSearchResultProxy> callback) {
        // Uses the same filters as findMatches but no result limit.
        clientContextProvider.get().findInstrumentCodeWithExactCode(query, includeCombinations, instrumentTypes, exchangeMarkets).
        fire(new AbstractReceiver<InstrumentCodeSearchResultProxy>() {
            @Override public void onSuccess(InstrumentCodeSearchResultProxy response) {
                callback.onComplete(response);
            }
		});
	}

	/**
	 * Null input gives null. Only the instrument id, market, currency code and security code are
	 * carried over.
	 */
	public static InstrumentCodeSearchResultProxy searchResultFromInstrumentCodeValue(final InstrumentCodeValue instrumentCodeValue) {
        if(instrumentCodeValue != null) {
            return new InstrumentCodeSearchResultProxyImpl(instrumentCodeValue.getInstrumentId().getId(),
                    instrumentCodeValue.getExchangeMarket(), instrumentCodeValue.getCurrencyCode(), instrumentCodeValue.getSecurityCode());
        }else{
            return null;
        }
    }

    /**
     * Holds four values fixed at construction. getInstrumentCodeId and getInstrumentDescription
     * throw UnsupportedOperationException, so callers may use only the other four getters.
     */
    private static class InstrumentCodeSearchResultProxyImpl implements InstrumentCodeSearchResultProxy {

        private final int instrumentId;
        private final ExchangeMarket exchangeMarket;
        private final String currencyCode;
        private final String securityCode;

        public InstrumentCodeSearchResultProxyImpl(final int instrumentId, final ExchangeMarket exchangeMarket, final String currencyCode, final String securityCode) {
            this.instrumentId = instrumentId;
            this.exchangeMarket = exchangeMarket;
            this.currencyCode = currencyCode;
            this.securityCode = securityCode;
        }

        @Override
        public int getInstrumentCodeId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getInstrumentDescription() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getSecurityCode() {
            return securityCode;
        }

        @Override
        public ExchangeMarket getExchangeMarket() {
            return exchangeMarket;
        }

        @Override
        public String getCurrencyCode() {
            return currencyCode;
        }

        @Override
        public Integer getInstrumentId() {
            // Boxes the stored int, so the result is never null.
            return instrumentId;
        }
    }
}
