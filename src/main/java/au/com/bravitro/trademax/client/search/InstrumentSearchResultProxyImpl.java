/*
 * Holds an immutable instrument search result whose id, description, security code and listing
 * exchange are fixed at construction. The constructor is package-private, so instances come from
 * this package, such as InstrumentSearch's factory methods.
 */
package au.com.bravitro.trademax.client.search;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;

public class InstrumentSearchResultProxyImpl implements InstrumentSearchResultProxy {
    private final int instrumentId;
	private final String description;
	private final String securityCode;
	private final Exchange listingExchange;

    /**
     * The int parameter means a caller passing a null Integer fails on unboxing before this
     * constructor runs.
     */
    InstrumentSearchResultProxyImpl(final int instrumentId,
                                            final String description,
                                            final String securityCode,
                                            final Exchange listingExchange) {
        this.instrumentId = instrumentId;
        this.description = description;
        this.securityCode = securityCode;
        this.listingExchange = listingExchange;
    }

    /**
     * Boxes the stored int, so the result is never null.
     */
    @Override public Integer getInstrumentId() {
        return instrumentId;
    }

    @Override public String getInstrumentDescription() {
        return description;
    }

    @Override public String getSecurityCode() {
        return securityCode;
    }

    @Override public Exchange getListingExchange() {
        return listingExchange;
    }
}
