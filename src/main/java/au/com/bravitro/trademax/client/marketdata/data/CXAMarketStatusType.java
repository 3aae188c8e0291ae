/*
 * Maps market-wide status values from the push protocol onto four client constants.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.MDPCXAMarketStatusType;

public enum CXAMarketStatusType {
	OPEN,
	HALTED,
	RESUMED,
	CLOSED;

	public static CXAMarketStatusType fromPush(MDPCXAMarketStatusType mdpMarketStatus) {
		// Unlike the instrument status mapper, there is no null guard, so a null argument fails at
		// the switch itself.
		switch (mdpMarketStatus) {
			case CXA_MARKET_STATUS_OPEN: return OPEN;
			case CXA_MARKET_STATUS_HALTED: return HALTED;
			case CXA_MARKET_STATUS_RESUMED: return RESUMED;
			case CXA_MARKET_STATUS_CLOSED: return CLOSED;
			default:
				throw new IllegalArgumentException(mdpMarketStatus.name());
		}
	}
}
