package au.com.bravitro.trademax.client.widget.heatmap.treemap;

/**
 * A rectangle of the tree-map, in pixels: its top left corner and its size.
 */
public class Area {
	private final double x;
	private final double y;
	private final double width;
	private final double height;

	public Area(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * True if the point lies in this area, its left and top edges included.
	 */
	public boolean contains(double x, double y) {
		return (x >= this.x) && (y >= this.y) && (x < this.x + width) && (y < this.y + height);
	}
}
