/*
 * Names one instrument code by instrument id, exchange market and currency code, each with a plain
 * getter and setter and no JavaFX properties.
 */
package au.com.bravitro.trademax.client.domain;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

public interface InstrumentCodeProxy extends BaseEntityProxy {
    Integer getInstrumentId();
    void setInstrumentId(Integer instrumentId);
    ExchangeMarket getExchangeMarket();
    void setExchangeMarket(ExchangeMarket exchangeMarket);
    String getCurrencyCode();
    void setCurrencyCode(String currencyCode);
}
