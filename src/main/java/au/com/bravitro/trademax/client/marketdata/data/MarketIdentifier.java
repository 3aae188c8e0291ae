/*
 * Mirrors the feed's market identifier enumeration on the client side and tags each market with a
 * MarketGroup. fromPush converts a protocol value to the constant of the same name, and
 * getMarketGroup then gives that constant's grouping.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.MDPMarketIdentifier;

public enum MarketIdentifier {
    EQTY1(MarketGroup.EQUITY),
    EQTY2(MarketGroup.EQUITY),
    EQTY3(MarketGroup.EQUITY),
    EQTY4(MarketGroup.EQUITY),
    EQTY5(MarketGroup.EQUITY),
    ABB(MarketGroup.OTHER),
    WAR(MarketGroup.WARRANTS),
    QDB(MarketGroup.OTHER),
    IRM(MarketGroup.INTEREST_RATE),
    AUS(MarketGroup.OPTIONS),
    ELECT(MarketGroup.OPTIONS),
    INDEX(MarketGroup.OPTIONS),
    AGRIC(MarketGroup.OPTIONS),
    INDX(MarketGroup.INDEX),
    PRAC(MarketGroup.PRACTICE),
    VMB(MarketGroup.EQUITY),
    /**
     * These six constants carry no group, so getMarketGroup returns null for them and any caller
     * grouping by market must allow for that.
     */
    PMEQ1(null),
    PMEQ2(null),
    PMEQ3(null),
    PMEQ4(null),
    PMEQ5(null),
    PMWAR(null);

    private final MarketGroup marketGroup;

    MarketIdentifier(MarketGroup marketGroup) {
        this.marketGroup = marketGroup;
    }

    public MarketGroup getMarketGroup() {
        return marketGroup;
    }

    /**
     * Maps each protocol constant by name. A null argument, or a protocol constant not listed in
     * the switch, yields null instead of throwing.
     */
    public static MarketIdentifier fromPush(MDPMarketIdentifier type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case ABB: return ABB;
            case AGRIC: return AGRIC;
            case AUS: return AUS;
            case ELECT: return ELECT;
            case EQTY1: return EQTY1;
            case EQTY2: return EQTY2;
            case EQTY3: return EQTY3;
            case EQTY4: return EQTY4;
            case EQTY5: return EQTY5;
            case INDEX: return INDEX;
            case INDX: return INDX;
            case IRM: return IRM;
            case PMEQ1: return PMEQ1;
            case PMEQ2: return PMEQ2;
            case PMEQ3: return PMEQ3;
            case PMEQ4: return PMEQ4;
            case PMEQ5: return PMEQ5;
            case PMWAR: return PMWAR;
            case PRAC: return PRAC;
            case QDB: return QDB;
            case VMB: return VMB;
            case WAR: return WAR;
            default: return null;
        }
    }
}
