/*
 * Exposes one instrument code search hit; the instrument code id is a primitive int, unlike the
 * boxed instrument id.
 */
package au.com.bravitro.trademax.client.domain;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

public interface InstrumentCodeSearchResultProxy extends BaseEntityProxy {
    int getInstrumentCodeId();
    Integer getInstrumentId();
    String getSecurityCode();
    String getInstrumentDescription();
    ExchangeMarket getExchangeMarket();
    String getCurrencyCode();
}
