/*
 * Identifies an instrument listing by instrument id, exchange market and currency code, and
 * converts to and from the MDP push message form. fromPush and toPush map each field through the
 * matching InstrumentId and ExchangeMarket conversions. All three fields are final and together
 * drive equals and hashCode, so codes with the same three values are equal and hash alike.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

import com.dionglobal.trademax.mdp.protocol.MDPInstrumentCode;

import java.util.Objects;

public class InstrumentCode {
    private final InstrumentId instrumentId;
    private final ExchangeMarket exchangeMarket;
    private final String currencyCode;

    public InstrumentCode(InstrumentId instrumentId, ExchangeMarket exchangeMarket, String currencyCode) {
        this.instrumentId = instrumentId;
        this.exchangeMarket = exchangeMarket;
        this.currencyCode = currencyCode;
    }

    public ExchangeMarket getExchangeMarket() {
        return exchangeMarket;
    }

    public InstrumentId getInstrumentId() {
        return instrumentId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Wraps the raw id in InstrumentId.forId rather than using the pushed id object directly.
     */
    public static InstrumentCode fromPush(MDPInstrumentCode pushInstrumentCode) {
        return new InstrumentCode(InstrumentId.forId(pushInstrumentCode.getInstrumentId().getId()),
            ExchangeMarket.fromPush(pushInstrumentCode.getExchangeMarket()), pushInstrumentCode.getCurrencyCode());
    }

    /**
     * Returns the builder, not a built message, so the caller can add fields or embed it in
     * another message before building.
     */
    public static MDPInstrumentCode.Builder toPush(InstrumentCode instrumentCode) {
        return MDPInstrumentCode.newBuilder()
            .setInstrumentId(instrumentCode.getInstrumentId().toPush())
            .setExchangeMarket(ExchangeMarket.toPush(instrumentCode.getExchangeMarket()))
            .setCurrencyCode(instrumentCode.getCurrencyCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain InstrumentCode.
        if (o == null || getClass() != o.getClass()) return false;
        InstrumentCode that = (InstrumentCode) o;
        // exchangeMarket is compared with ==, so codes match only when they hold the same
        // ExchangeMarket instance; the other two fields go through Objects.equals, which also
        // treats two nulls as equal.
        return Objects.equals(instrumentId, that.instrumentId) &&
               exchangeMarket == that.exchangeMarket &&
               Objects.equals(currencyCode, that.currencyCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instrumentId, exchangeMarket, currencyCode);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("InstrumentCode{");
        sb.append("instrumentId=").append(instrumentId);
        sb.append(", exchangeMarket=").append(exchangeMarket);
        sb.append(", currencyCode='").append(currencyCode).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
