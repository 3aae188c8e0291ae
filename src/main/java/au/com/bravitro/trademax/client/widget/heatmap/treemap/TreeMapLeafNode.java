/*
 * Draws one tree-map value as a rectangle coloured from the value's number, adding a clipped title
 * label and an "N" news marker when the cell is large enough. Its weight is read from the value,
 * and the constructor adds that weight to the parent's total. The JavaFX shapes are created lazily
 * on the first updateNodes after dimensions are set and are discarded by clearDimensions. Hovering
 * the rectangle highlights it and the parent chain and notifies the shared event handler.
 */
package au.com.bravitro.trademax.client.widget.heatmap.treemap;

import au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders.ColorProvider;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * A leaf node of a tree-map.
 */
public class TreeMapLeafNode extends TreeMapNode {
	private static final Font LABEL_FONT = new Font(10);

	private TreeMapValue value;
	private Rectangle rectangle;

	private Text titleLabel;
	private Rectangle titleLabelClip;

	// Widget to show that news is available.
	private Text newsIndicatorLabel;
	private Rectangle newsIndicatorLabelClip;

	/**
	 * Constructs the node.
	 * 
	 * @param parent
	 *            parent node
	 * @param value
	 *            custom value
	 */
	public TreeMapLeafNode(TreeMapBranchNode parent, TreeMapValue value) {
		super(parent.getEventHandler(), parent);
		// Adds the value's weight to the parent and, through addWeight, to every ancestor.
		getParent().addWeight(value.getWeight());
		this.value = value;
	}

	/**
	 * Returns the model value.
	 * 
	 * @return value
	 */
	public TreeMapValue getModel() {
		return value;
	}

	public void clearDimensions() {
		super.clearDimensions();
		// Nulling the shapes makes the ensure methods build new ones on the next updateNodes.
		rectangle = null;

		titleLabel = null;
		titleLabelClip = null;

		newsIndicatorLabel = null;
		newsIndicatorLabelClip = null;
	}

	private void ensureRectangle() {
		if (rectangle == null) {
			rectangle = new Rectangle();
			rectangle.setStrokeWidth(1);
			rectangle.setStroke(Color.BLACK);
			rectangle.setStrokeType(StrokeType.INSIDE);
			rectangle.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
				public void handle(MouseEvent mouseEvent) {
					onMouseEntered();
				}
			});
			rectangle.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
				public void handle(MouseEvent mouseEvent) {
					onMouseExited();
				}
			});
		}
	}

	private void ensureTitleLabelAndClip() {
		if (titleLabel == null) {
			titleLabel = new Text(value.getLabel());
			titleLabel.setFont(LABEL_FONT);
			titleLabel.setTextOrigin(VPos.TOP);
			// Mouse-transparent so that a pointer over the text still counts as over the
			// rectangle, which keeps the rectangle's enter and exit events.
			titleLabel.setMouseTransparent(true);
			titleLabel.setFill(Color.WHITE);

			titleLabelClip = new Rectangle();
			titleLabel.setClip(titleLabelClip);
		}
	}

	private void ensureNewsIndicatorLabelAndClip() {
		if (newsIndicatorLabel == null) {
			newsIndicatorLabel = new Text("N");
			newsIndicatorLabel.setFont(LABEL_FONT);
			newsIndicatorLabel.setTextOrigin(VPos.TOP);
			newsIndicatorLabel.setTextAlignment(TextAlignment.RIGHT);
			newsIndicatorLabel.setMouseTransparent(true);
			newsIndicatorLabel.setFill(Color.WHITE);
			newsIndicatorLabel.setUnderline(true);

			newsIndicatorLabelClip = new Rectangle();
			newsIndicatorLabel.setClip(newsIndicatorLabelClip);
		}
	}

	/**
	 * Invoked when the mouse is entered the small box.
	 */
	private void onMouseEntered() {
		// Yellow marks the hovered cell; the parent chain then highlights its titles.
		rectangle.setStroke(Color.YELLOW);

		// Notify the parent.
		getParent().onMouseEnteredChild();

		// Notify the event handler.
		getEventHandler().onMouseEnteredLeafNode(this);
	}

	/**
	 * Invoked when the mouse is exited the small box.
	 */
	private void onMouseExited() {
		rectangle.setStroke(Color.BLACK);
		rectangle.setOpacity(1.0);

		// Notify the parent.
		getParent().onMouseExitedChild();

		// Notify the event handler.
		getEventHandler().onMouseExitLeafNode(this);
	}

	/**
	 * @return true (always true for this node)
	 */
	public boolean isLeaf() {
		return true;
	}

	public double getWeight() {
		return value.getWeight();
	}

	public void updateNodes(ObservableList<Node> childNodes, ColorProvider colorProvider) {
		if (getDimensions() == null) {
			return;
		}

		ensureRectangle();
		childNodes.add(rectangle);
		rectangle.setX(getX());
		rectangle.setY(getY());
		rectangle.setWidth(getWidth());
		rectangle.setHeight(getHeight());

		// The provider maps the value's number to a colour, recomputed on every layout.
		rectangle.setFill(colorProvider.getColor(value.getValue()));

		// Cells under 10 pixels high get neither label.
		if (getHeight() >= 10) {
			if ((getWidth() >= 10) && value.hasNews()) {
				ensureNewsIndicatorLabelAndClip();
				// News indicator.
				childNodes.add(newsIndicatorLabel);
				// The marker sits 10 pixels left of the right edge; the clip, two pixels inside
				// each side, cuts off any part that spills over.
				newsIndicatorLabel.setX(getX() + getWidth() - 10);
				newsIndicatorLabel.setY(getY() + 1);
				newsIndicatorLabelClip.setX(getX() + 2);
				newsIndicatorLabelClip.setY(getY());
				newsIndicatorLabelClip.setWidth(getWidth() - 4);
				newsIndicatorLabelClip.setHeight(getHeight());
			}

			// A cell with news needs 40 pixels for its title, which leaves room for the marker,
			// while one without news needs 30; e.g. a width of 35 shows a title only when there is
			// no news.
			if ((getWidth() >= 40) || (!value.hasNews() && (getWidth() >= 30))) {
				ensureTitleLabelAndClip();
				// Title label.
				childNodes.add(titleLabel);
				titleLabel.setX(getX() + 2);
				titleLabel.setY(getY() + 1);
				titleLabelClip.setX(getX() + 2);
				titleLabelClip.setY(getY());
				// Four pixels narrower than the cell: the two-pixel left offset plus a two-pixel
				// right margin.
				titleLabelClip.setWidth(getWidth() - 4);
				titleLabelClip.setHeight(getHeight());
			}
		}
	}

	public Area getInnerDimensions() {
		final Area outer = getDimensions();

		// Insets one pixel per side, e.g. (10, 10, 20, 20) becomes (11, 11, 18, 18).
		if ((outer.getWidth() > 2) && (outer.getHeight() > 2)) {
			return new Area(outer.getX() + 1, outer.getY() + 1, outer.getWidth() - 2, outer.getHeight() - 2);
		} else {
			// Width or height is 2 or less; in this case, the whole area is used.
			return outer;
		}
	}

	/**
	 * Null until updateNodes has drawn the cell, and again after clearDimensions.
	 */
	public Node getFxNode() {
		return rectangle;
	}
}
