package au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;

/**
 * A strip showing the colours of a colour provider from its lower to its upper bound.
 */
public class LegendCanvas extends Canvas {
	private static final double WIDTH = 200;
	private static final double HEIGHT = 12;

	private final ColorProvider colorProvider;

	public LegendCanvas(ColorProvider colorProvider) {
		super(WIDTH, HEIGHT);
		this.colorProvider = colorProvider;
		redraw();
	}

	/**
	 * Draws the strip again, for the provider's current bounds.
	 */
	public void redraw() {
		GraphicsContext graphics = getGraphicsContext2D();
		double min = colorProvider.getMinValue();
		double max = colorProvider.getMaxValue();
		int columns = (int) getWidth();
		for (int column = 0; column < columns; column++) {
			double value = min + (max - min) * column / Math.max(1, columns - 1);
			graphics.setFill(colorProvider.getColor(value));
			graphics.fillRect(column, 0, 1, getHeight());
		}
	}
}
