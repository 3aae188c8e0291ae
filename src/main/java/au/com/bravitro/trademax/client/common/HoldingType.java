package au.com.bravitro.trademax.client.common;

/**
 * Represents the holder identification number type.
 */
public enum HoldingType {
	/**
	 * Security has been transferred into a registered name
	 */
	SPONSORED,

	/**
	 * Selling all shareholdings that have been transferred into a registered name
	 */
	SPONSORED_WITH_NIL_HOLDINGS,

	PORTFOLIO,
}
