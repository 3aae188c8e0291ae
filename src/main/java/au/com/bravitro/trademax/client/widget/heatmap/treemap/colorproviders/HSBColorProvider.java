package au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders;

import javafx.scene.paint.Color;

/**
 * Colours positive values in the hue of one colour and negative values in the hue of another;
 * the further a value is from zero towards its bound, the more saturated and bright its colour.
 * Zero is dark grey.
 */
public class HSBColorProvider implements ColorProvider {
	private static final double MIN_BRIGHTNESS = 0.25;

	private final ColorDistributionTypes distribution;
	private final Color positiveColor;
	private final Color negativeColor;
	private double minValue;
	private double maxValue;

	public HSBColorProvider(ColorDistributionTypes distribution, Color positiveColor, Color negativeColor) {
		this.distribution = distribution;
		this.positiveColor = positiveColor;
		this.negativeColor = negativeColor;
	}

	@Override
	public void setBounds(double minValue, double maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public double getMinValue() {
		return minValue;
	}

	@Override
	public double getMaxValue() {
		return maxValue;
	}

	@Override
	public Color getColor(double value) {
		if (value > 0) {
			return shade(positiveColor, strength(value, maxValue));
		} else if (value < 0) {
			return shade(negativeColor, strength(value, minValue));
		}
		return shade(positiveColor, 0);
	}

	/**
	 * The share of the way from zero to the bound, from 0 to 1.
	 */
	private double strength(double value, double bound) {
		if ((bound == 0) || (Math.signum(bound) != Math.signum(value))) {
			return 1;
		}
		switch (distribution) {
			case Linear:
			default:
				return Math.min(1, value / bound);
		}
	}

	private static Color shade(Color color, double strength) {
		return Color.hsb(color.getHue(), color.getSaturation() * strength,
				MIN_BRIGHTNESS + (color.getBrightness() - MIN_BRIGHTNESS) * strength);
	}
}
