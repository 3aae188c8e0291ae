/*
 * Converts the push protocol's destination level into the client enum with the same three values.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.MDPMarketAnnouncement;

public enum DestinationLevel {
	MARKET,
	UNDERLYING,
	INSTRUMENT;

	public static DestinationLevel fromPush(MDPMarketAnnouncement.DestinationLevel push) {
		switch (push)
		{
		case MARKET:
			return MARKET;
		case UNDERLYING:
			return UNDERLYING;
		case INSTRUMENT:
			return INSTRUMENT;
		// Any other push constant throws instead of being mapped.
		default:
			throw new IllegalArgumentException("Undefined value "+ push.name());
		}
	}
}
