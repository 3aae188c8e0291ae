package au.com.bravitro.trademax.client.domain;

import au.com.bravitro.trademax.client.domain.trading.Exchange;

public interface InstrumentSearchResultProxy extends BaseEntityProxy {
    Integer getInstrumentId();
    String getInstrumentDescription();
    String getSecurityCode();
    Exchange getListingExchange();


    /** Formats search results. */
    final class Util {
        private Util() {
        }

        /** The security code and the listing exchange's name, as in "BHP.ASX"; the code alone without an exchange. */
        public static String getSecurityAndExchangeCode(final InstrumentSearchResultProxy result) {
            final Exchange exchange = result.getListingExchange();
            return exchange == null ? result.getSecurityCode() : result.getSecurityCode() + "." + exchange.getDisplayName();
        }
    }
}
