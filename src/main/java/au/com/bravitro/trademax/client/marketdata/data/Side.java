/*
 * Buy/sell side enumeration; fromPush maps a pushed protocol side, with null giving null, and
 * opposite swaps BUY and SELL.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.DTSide;

public enum Side {
	BUY,
	SELL;

	public static Side fromPush(DTSide pushSide) {
		if (pushSide == null) {
			return null;
		}

		switch (pushSide) {
			case BUY:  return BUY;
			case SELL: return SELL;
		}

		return null;
	}

	public Side opposite() {
		switch (this) {
			case BUY:  return SELL;
			case SELL: return BUY;
		}
		// Unreachable for the two constants, but Java requires a return after a switch over an
		// enum.
		return null;
	}
}
