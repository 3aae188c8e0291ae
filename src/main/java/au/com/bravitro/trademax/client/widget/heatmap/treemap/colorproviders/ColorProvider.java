package au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders;

import javafx.scene.paint.Color;

/**
 * Gives the colour of a tree-map value, within the bounds of the values shown.
 */
public interface ColorProvider {

	void setBounds(double minValue, double maxValue);

	double getMinValue();

	double getMaxValue();

	Color getColor(double value);
}
