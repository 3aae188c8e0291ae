/*
 * Maps the push protocol's position value to this client enum, returning null for null or any
 * other value.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.DTPosition;

public enum Position {
	OPEN, CLOSE;

	public static Position fromPush(DTPosition pushPosition) {
		if (pushPosition == null) {
			return null;
		}
		switch (pushPosition) {
		case OPEN:
			return OPEN;
		case CLOSE:
			return CLOSE;
		default:
			return null;
		}
	}
}
