/*
 * Holds one leg record (instrument id, exchange, security code, a side for buy and a side for
 * sell, and a ratio). A leg is built either from all six values or from a push message through
 * createFromPush. createFromPush starts from an empty object and copies each field the message
 * carries. Equality and hashing use only the id, the two sides and the ratio, so exchange and
 * security code never affect them.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.Exchange;

import com.dionglobal.trademax.mdp.protocol.DTExchange;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentLeg;

public class InstrumentLeg {
    private InstrumentId instrumentId;
    private Exchange exchange;
    private String securityCode;
    private Side sideIfBuy;
    private Side sideIfSell;
    private int ratio;

    /**
     * The empty constructor exists for createFromPush, which then fills every field through
     * updateFromPush.
     */
    private InstrumentLeg() {
    }

    public InstrumentLeg(InstrumentId instrumentId, Exchange exchange, String securityCode,
                         int ratio, Side sideIfBuy, Side sideIfSell) {
        this.instrumentId = instrumentId;
        this.exchange = exchange;
        this.securityCode = securityCode;
        this.ratio = ratio;
        this.sideIfBuy = sideIfBuy;
        this.sideIfSell = sideIfSell;
    }

    public static InstrumentLeg createFromPush(MDPInstrumentLeg pushLeg) {
        InstrumentLeg leg = new InstrumentLeg();
        leg.updateFromPush(pushLeg);
        return leg;
    }

    /**
     * Each field is set when the message has it and cleared otherwise, so an absent value becomes
     * null and an absent ratio becomes 0.
     */
    private void updateFromPush(MDPInstrumentLeg pushLeg) {
        if (pushLeg.hasInstrumentId()) {
            instrumentId = InstrumentId.fromPush(pushLeg.getInstrumentId());
        } else {
            instrumentId = null;
        }

        if (pushLeg.hasExchange()) {
            // fromPush throws IllegalArgumentException for any exchange but ASX, so a leg on
            // another exchange makes createFromPush fail.
            exchange = fromPush(pushLeg.getExchange());
        } else {
            exchange = null;
        }

        if (pushLeg.hasSecurityCode()) {
            securityCode = pushLeg.getSecurityCode();
        } else {
            securityCode = null;
        }

        if (pushLeg.hasSideIfBuy()) {
            sideIfBuy = Side.fromPush(pushLeg.getSideIfBuy());
        } else {
            sideIfBuy = null;
        }

        if (pushLeg.hasSideIfSell()) {
            sideIfSell = Side.fromPush(pushLeg.getSideIfSell());
        } else {
            sideIfSell = null;
        }

        if (pushLeg.hasRatio()) {
            ratio = pushLeg.getRatio();
        } else {
            ratio = 0;
        }
    }

    public int getRatio() {
        return ratio;
    }

    public InstrumentId getInstrumentId() {
        return instrumentId;
    }

    public Side getSideIfBuy() {
        return sideIfBuy;
    }

    public Side getSideIfSell() {
        return sideIfSell;
    }

    public Exchange getExchange() {
        return exchange;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    /**
     * Joins code and display name with a dot, e.g. code "ABC" and display name "XYZ" give
     * "ABC.XYZ". A null exchange throws NullPointerException, and a null code gives "null." before
     * the name.
     */
    public String getSecurityAndExchangeCode() {
        return securityCode + '.' + exchange.getDisplayName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InstrumentLeg that = (InstrumentLeg) o;

        // Exchange and security code are not compared, so two legs differing only there are equal.
        if (ratio != that.ratio) return false;
        if (sideIfBuy != that.sideIfBuy) return false;
        if (sideIfSell != that.sideIfSell) return false;
        if (instrumentId != null ? !instrumentId.equals(that.instrumentId) : that.instrumentId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // This uses the same four fields as equals, so equal legs always hash alike.
        int result = instrumentId != null ? instrumentId.hashCode() : 0;
        result = 31 * result + (sideIfBuy != null ? sideIfBuy.hashCode() : 0);
        result = 31 * result + (sideIfSell != null ? sideIfSell.hashCode() : 0);
        result = 31 * result + ratio;
        return result;
    }

    /**
     * This is package-private. Only ASX maps, and every other value throws with the constant's
     * name as the message.
     */
    static Exchange fromPush(DTExchange exchange) {
        switch (exchange) {
            case ASX:
                return Exchange.ASX;
            default:
                throw new IllegalArgumentException(exchange.name());
        }
    }
}
