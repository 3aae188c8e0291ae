/*
 * Supplies instrument suggestions from the ClientContext service. Results are filtered by
 * instrument types, listing exchanges, and flags for combinations, inactive and untradeable
 * instruments. The setters return this, so filters can be chained before a search fires. The two
 * include flags are sent negated. findMatches asks for one row more than it shows to detect
 * further results, and marks a result as a top hit when its security-and-exchange code matches the
 * query. findExact forwards the same filters to an exact-code lookup. Static factories build
 * results from an Instrument or from raw values.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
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

public class InstrumentSearch implements SuggestBoxSearch<InstrumentSearchResultProxy> {
    /**
     * Shows the shared security-and-exchange code followed by the description, and inserts only
     * the code.
     */
    public static class InstrumentSearchResultSuggestion implements Suggestion<InstrumentSearchResultProxy> {
        private final InstrumentSearchResultProxy searchResult;

        private boolean topHit;

        public InstrumentSearchResultSuggestion(InstrumentSearchResultProxy searchResult, boolean topHit) {
            this.searchResult = searchResult;
            this.topHit = topHit;
        }

        @Override public String getSuggestionText() {
            return String.format("%s - %s", InstrumentSearchResultProxy.Util.getSecurityAndExchangeCode(searchResult), searchResult.getInstrumentDescription());
        }

        @Override public String getReplacementText() {
            return InstrumentSearchResultProxy.Util.getSecurityAndExchangeCode(searchResult);
        }

        public void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

        @Override public boolean isTopHit() {
            return topHit;
        }

        @Override public InstrumentSearchResultProxy getUnderlyingObject() {
            return searchResult;
        }
    }

    private final Provider<ClientContext> clientContextProvider;

    private boolean includeCombinations = true;
    /**
     * Both are sent negated, so by default the service receives true in their place.
     */
    private boolean includeInactive = false;
    private boolean includeUntradeable = false;

    /**
     * Every enum constant by default, so an unconfigured search passes every type and listing
     * exchange.
     */
    private Set<InstrumentType> instrumentTypes = EnumSet.allOf(InstrumentType.class);
    private Set<Exchange> listingExchanges = EnumSet.allOf(Exchange.class);

    public InstrumentSearch(Provider<ClientContext> clientContextProvider) {
        this.clientContextProvider = clientContextProvider;
    }

    public InstrumentSearch setIncludeCombinations(boolean includeCombinations) {
        this.includeCombinations = includeCombinations;
        return this;
    }

    public InstrumentSearch setIncludeInactive(boolean includeInactive) {
        this.includeInactive = includeInactive;
        return this;
    }

    public InstrumentSearch setIncludeUntradeable(boolean includeUntradeable) {
        this.includeUntradeable = includeUntradeable;
        return this;
    }

    public InstrumentSearch setInstrumentType(InstrumentType instrumentType) {
        return setInstrumentTypes(EnumSet.of(instrumentType));
    }

    /**
     * Stores the caller's set by reference rather than copying it.
     */
    public InstrumentSearch setInstrumentTypes(Set<InstrumentType> instrumentTypes) {
        this.instrumentTypes = instrumentTypes;
        return this;
    }

    public InstrumentSearch setListingExchange(Exchange listingExchange) {
        return setListingExchanges(EnumSet.of(listingExchange));
    }

    public InstrumentSearch setListingExchanges(Set<Exchange> listingExchanges) {
        this.listingExchanges = listingExchanges;
        return this;
    }

    @Override
    public SuggestBoxSearchCategory<InstrumentSearchResultProxy> asSuggestBoxSearchCategory(String categoryName, int maxResults){
        return new SuggestBoxSearchCategory<>(categoryName, this, maxResults);
    }

    @Override
    public void findMatches(final String query, final int maxResults, final Callback<InstrumentSearchResultProxy> callback) {
        final int oneMoreThanMax = maxResults + 1;

        final Set<String> topHitQueries = getExchangeSpecificTopHits(query);

        // includeInactive and includeUntradeable are inverted here. findExact passes them the same
        // way.
        clientContextProvider.get().searchInstruments(query, oneMoreThanMax, includeCombinations, !includeInactive, !includeUntradeable, instrumentTypes, listingExchanges)
                .fire(new AbstractReceiver<List<InstrumentSearchResultProxy>>() {
                    @Override public void onSuccess(List<InstrumentSearchResultProxy> response) {
                        // Exactly oneMoreThanMax rows means more exist. For example, maxResults 8
                        // requests 9.
                        boolean moreSuggestions = response.size() == oneMoreThanMax;
                        List<Suggestion<InstrumentSearchResultProxy>> suggestions = new ArrayList<>(maxResults);
                        for (InstrumentSearchResultProxy searchResult : response.subList(0, Math.min(response.size(), maxResults))) {
                            // This key comes from the shared Util helper, not an upper-cased
                            // build. It equals the upper-cased query strings only if the helper
                            // returns upper case.
                            final String securityAndExchangeCode = InstrumentSearchResultProxy.Util.getSecurityAndExchangeCode(searchResult);
                            // A result is a top hit when the full code was typed, or when the bare
                            // code was typed and matches with some exchange suffix.
                            boolean topHit = securityAndExchangeCode.equals(query.toUpperCase()) ||
                                    topHitQueries.contains(securityAndExchangeCode);
                            suggestions.add(new InstrumentSearchResultSuggestion(searchResult, topHit));
                        }
                        callback.onSuggestionsReady(query, new Response<>(InstrumentSearch.this, suggestions, moreSuggestions));
                    }
                });
    }

    /**
     * Adds one upper-cased "QUERY.NAME" entry per Exchange constant.
     */
    private Set<String> getExchangeSpecificTopHits(String query) {
		final Set<String> topHitQueries = new HashSet<>(Exchange.values().length);
        for (Exchange exchange : Exchange.values()) {
            topHitQueries.add(new StringBuilder(query.toUpperCase()).append(".").append(exchange.getDisplayName()).toString());
        }
        return topHitQueries;
    }

    @Override
    public void findExact(String query, final FindExactCallback<InstrumentSearchResultProxy> callback) {
        clientContextProvider.get().findInstrumentWithExactCode(query, includeCombinations, !includeInactive, !includeUntradeable, instrumentTypes, listingExchanges).
        fire(new AbstractReceiver<InstrumentSearchResultProxy>() {
            @Override public void onSuccess(InstrumentSearchResultProxy response) {
                // Both branches pass the response through unchanged, so a null result reaches the
                // callback as null.
                if(response != null) {
                    callback.onComplete(response);
                }else{
                    callback.onComplete(null);
                }
            }
		});
	}

    /**
     * Null input gives null. Otherwise it copies the id, description, code and exchange into the
     * package's value holder.
     */
    public static InstrumentSearchResultProxy searchResultFromInstrument(final Instrument instrument) {
        if(instrument != null) {
           return new InstrumentSearchResultProxyImpl(instrument.getInstrumentId().getId(),
                   instrument.getDescription(),
                   instrument.getSecurityCode(),
                   instrument.getExchange());
        }else{
            return null;
        }
    }
    
    /**
     * Returns null only when instrumentId is null. Other null arguments are stored as given, and
     * the id is unboxed into an int.
     */
    public static InstrumentSearchResultProxy searchResultFromData(final Integer instrumentId, final String securityCode, final Exchange exchange, final String description) {
        if(instrumentId != null) {
           return new InstrumentSearchResultProxyImpl(instrumentId,
                   description,
                   securityCode,
                   exchange);
        }else{
            return null;
        }
    }

}
