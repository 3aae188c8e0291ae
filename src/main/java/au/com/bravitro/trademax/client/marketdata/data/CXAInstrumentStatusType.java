/*
 * Translates instrument trading states from the market data push protocol into the client's own
 * status constants, so that the rest of the client depends on these constants rather than on the
 * protocol type.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.MDPInstrumentStatus;

public enum CXAInstrumentStatusType {
	CLOSED,
	PRE_MARKET,
	TRADING,
	MOC_TRADING,
	POST_MARKET,
	HALTED,
	TRADING_SUSPENDED,
	PRE_OPEN,
	PRE_CLOSE;

	public static CXAInstrumentStatusType fromPush(MDPInstrumentStatus.Status mdpStatus) {
		// A null status gives null rather than an error, while a protocol constant with no case
		// below throws at the default branch.
		if (mdpStatus == null) {
			return null;
		}
		switch (mdpStatus) {
			case PRE_MARKET: return PRE_MARKET;
			case MOC_TRADING: return MOC_TRADING;
			// Only ACTIVE and SUSPENDED change their names here, becoming TRADING and
			// TRADING_SUSPENDED; every other case keeps its protocol name.
			case ACTIVE: return TRADING;
			case POST_MARKET: return POST_MARKET;
			case PRE_OPEN: return PRE_OPEN;
			case PRE_CLOSE: return PRE_CLOSE;
			case CLOSED: return CLOSED;
			case SUSPENDED: return TRADING_SUSPENDED;
			case HALTED: return HALTED;
			default:
				throw new IllegalArgumentException(mdpStatus.name());
		}
	}
}
