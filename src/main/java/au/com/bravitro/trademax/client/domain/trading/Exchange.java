package au.com.bravitro.trademax.client.domain.trading;

import com.dionglobal.trademax.mdp.protocol.DTExchange;

/**
 * The exchanges an instrument can be listed on. The display name is the upper-case suffix of a
 * security and exchange code, as in "BHP.ASX".
 */
public enum Exchange {
    ASX("ASX"),
    CHIA("CHIA"),
    XNZE("NZX"),
    XNYS("NYSE"),
    XNAS("NASDAQ"),
    ARCX("ARCA"),
    XASE("AMEX"),
    XSHE("SZSE"),
    XSHG("SSE"),
    XLON("LSE"),
    XTKS("TSE"),
    XTSE("TSX"),
    XSES("SGX"),
    XHKG("HKEX"),
    XETR("XETRA"),
    XPAR("PAR");

    private final String displayName;

    Exchange(final String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The exchange of the same name as the pushed one. */
    public static Exchange fromPush(final DTExchange exchange) {
        return exchange == null ? null : valueOf(exchange.name());
    }
}
