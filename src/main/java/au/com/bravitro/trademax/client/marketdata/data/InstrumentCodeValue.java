/*
 * Holds one instrument code's values in mutable form, filled in place from MDP push messages and
 * read through getters. updateFromPush overwrites the id, market, security code, code id and
 * active flag on every message, but keeps the earlier price unit and base currency when a message
 * omits them. A display string made of the security code, a dot and the exchange display name is
 * created on first request and kept current by later updates once it exists.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;

import com.dionglobal.trademax.mdp.protocol.MDPInstrumentCodeValue;

import javafx.beans.value.ObservableStringValue;

public class InstrumentCodeValue {

    private InstrumentId instrumentId;
    private ExchangeMarket exchangeMarket;
    private String securityCode;
    private int instrumentCodeId;
    private PriceUnitType priceUnit;
    private String currencyCode;
    /**
     * Stays null until securityAndExchangeCodeProperty is first called, so updates before then do
     * not build the string.
     */
    private LiteStringObservable securityAndExchangeCodeProperty;
    private boolean active;

    /**
     * Must run at least once before securityAndExchangeCodeProperty is read, because that method
     * dereferences exchangeMarket.
     */
    public void updateFromPush(InstrumentId instrumentId, MDPInstrumentCodeValue message) {
        this.instrumentId = instrumentId;
        this.exchangeMarket = ExchangeMarket.fromPush(message.getExchangeMarket());
        this.securityCode = message.getSecurityCode();
        this.instrumentCodeId = message.getInstrumentCodeId();
        // Optional fields: when absent, the value from an earlier update stays rather than being
        // cleared.
        if (message.hasPriceUnit()) {
            this.priceUnit = PriceUnitType.fromPush(message.getPriceUnit());
        }
        if (message.hasBaseCurrencyCode()) {
            this.currencyCode = message.getBaseCurrencyCode();
        }
        // Refreshes only an observable that already exists; for example, security code ABC on a
        // market whose display name is XYZ gives ABC.XYZ.
        if (securityAndExchangeCodeProperty != null) {
            securityAndExchangeCodeProperty.setValue(securityCode + "." + exchangeMarket.getDisplayName());
        }
        active = message.getActive();
    }

    public InstrumentId getInstrumentId() {
        return instrumentId;
    }

    public ExchangeMarket getExchangeMarket() {
        return exchangeMarket;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public int getInstrumentCodeId() {
        return instrumentCodeId;
    }

    public PriceUnitType getPriceUnit() {
        return priceUnit;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isActive() {
        return active;
    }

    public ObservableStringValue securityAndExchangeCodeProperty() {
        if (securityAndExchangeCodeProperty == null) {
            securityAndExchangeCodeProperty = new LiteStringObservable();
            securityAndExchangeCodeProperty.setValue(securityCode + "." + exchangeMarket.getDisplayName());
        }
        return securityAndExchangeCodeProperty;
    }
}
