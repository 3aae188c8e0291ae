package au.com.bravitro.trademax.client.widget.heatmap.treemap;

import au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders.ColorProvider;

import javafx.collections.ObservableList;
import javafx.scene.Node;

/**
 * A node of a tree-map.
 */
public abstract class TreeMapNode {
	private final TreeMapNodeEventHandler eventHandler;
	/**
	 * The parent is fixed at construction. A null parent marks the root.
	 */
	private final TreeMapBranchNode parent;

	// Dimensions.
	private Area dimensions;

	/**
	 * Constructs a node.
	 * 
	 * @param eventHandler
	 *            event handler.
	 * @param parent
	 *            parent node.
	 */
	protected TreeMapNode(TreeMapNodeEventHandler eventHandler, TreeMapBranchNode parent) {
		this.eventHandler = eventHandler;
		this.parent = parent;
	}

	/**
	 * Returns true if this is a leaf node.
	 * 
	 * @return true if this node is a leaf
	 */
	public abstract boolean isLeaf();

	/**
	 * @return the dimensions of this node
	 */
	protected Area getDimensions() {
		return dimensions;
	}

	/**
	 * Returns the depth of the node.
	 * 
	 * @return depth of this node
	 */
	protected int getDepth() {
		// The root is depth 0, and each ancestor adds 1.
		return (parent == null) ? 0 : parent.getDepth() + 1;
	}

	/**
	 * Returns true if this is the root of the tree.
	 * 
	 * @return true if this is the root node. Otherwise false.
	 */
	protected boolean isRootNode() {
		if (parent == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the parent of this node.
	 * 
	 * @return parent node
	 */
	protected TreeMapBranchNode getParent() {
		return parent;
	}

	/**
	 * @return the event handler that was given to this node during
	 *         construction
	 */
	protected TreeMapNodeEventHandler getEventHandler() {
		return eventHandler;
	}

	/**
	 * @return the weight of this node
	 */
	public abstract double getWeight();

	public double getX() {
		// These getters require dimensions. They throw NullPointerException before layout and
		// after clearDimensions.
		return dimensions.getX();
	}

	public double getY() {
		return dimensions.getY();
	}

	public double getWidth() {
		return dimensions.getWidth();
	}

	public double getHeight() {
		return dimensions.getHeight();
	}

	/**
	 * Clears all dimensions.
	 */
	public void clearDimensions() {
		dimensions = null;
	}

	/**
	 * Sets the outer dimensions of this component.
	 * 
	 * @param outerDimensions
	 *            dimensions
	 */
	public void setOuterDimensions(Area outerDimensions) {
		dimensions = outerDimensions;
	}

	/**
	 * Returns the inner dimensions of this component.
	 * 
	 * @return dimensions
	 */
	public Area getInnerDimensions() {
		// By default the inner area is the whole outer area. Branches and leaves override this to
		// inset borders.
		return dimensions;
	}

	/**
	 * Returns true if the specified coordinate is located in this node.
	 * 
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 * @return true if contains the coordinate
	 */
	protected boolean contains(double x, double y) {
		// Requires dimensions to be set, just as the getters do.
		return getDimensions().contains(x, y);
	}

	/**
	 * Sets the height.
	 * 
	 * @param height
	 *            height
	 */
	public void setHeight(double height) {
		// Builds a new Area that keeps the position and width. Dimensions must already be set.
		dimensions = new Area(dimensions.getX(), dimensions.getY(), dimensions.getWidth(), height);
	}

	/**
	 * Sets the width.
	 * 
	 * @param width
	 *            width
	 */
	public void setWidth(double width) {
		// Builds a new Area that keeps the position and height. Dimensions must already be set.
		dimensions = new Area(dimensions.getX(), dimensions.getY(), width, dimensions.getHeight());
	}

	/**
	 * Updates the UI nodes of this node.
	 * 
	 * @param childNodes
	 *            children node.
	 * @param colorProvider
	 *            color provider
	 */
	public abstract void updateNodes(ObservableList<Node> childNodes, ColorProvider colorProvider);
}
