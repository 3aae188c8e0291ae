package au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders;

/**
 * How a colour provider spreads the values between its bounds over its colours.
 */
public enum ColorDistributionTypes {
	/** The colour's strength grows in proportion to the value's distance from zero. */
	Linear
}
