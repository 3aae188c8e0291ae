/*
 * Models an inner tree-map node that owns an ordered child list and keeps its weight as the sum of
 * its descendants' weights, pushing every change upward through addWeight. setOuterDimensions must
 * run before updateNodes, since it creates the border, title and clip shapes that updateNodes
 * positions. updateNodes adds this node's shapes before recursing, so children paint on top. Hover
 * highlighting walks from the hovered node up to the root.
 */
package au.com.bravitro.trademax.client.widget.heatmap.treemap;

import au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders.ColorProvider;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * A tree-map branch node.
 */
public class TreeMapBranchNode extends TreeMapNode {
    private static final int BORDER_WIDTH = 1;
    private static final int DOUBLE_BORDER_WIDTH = (2 * BORDER_WIDTH);
    private static final int TITLE_HEIGHT = 16;
    private static final int MIN_WIDTH_TO_SHOW_TITLE = 30;
    private static final int MIN_HEIGHT_TO_SHOW_TITLE = 22;
    private static final Font TITLE_FONT = new Font(12);

    private List<TreeMapNode> children;
    private double weight;
    private String title;
    private boolean drawTitle;
    private Text titleLabel;
    private Rectangle titleRectangle;
    private Rectangle borderRectangle;
    private Rectangle titleLabelClip;

    /**
     * Constructs this node.
     *
     * @param eventHandler event handler
     */
    public TreeMapBranchNode(TreeMapNodeEventHandler eventHandler) {
        // A null parent makes this the root, which isRootNode reports and which draws no border or
        // title; its title stays null.
        super(eventHandler, null);
        drawTitle = false;
        setWeight(0.0);
        children = new ArrayList<TreeMapNode>();
    }

    /**
     * Constructs this node.
     *
     * @param parent parent node
     * @param title  label for this node
     * @param drawTitle whether to draw a title/label
     */
    public TreeMapBranchNode(final TreeMapBranchNode parent, final String title, final boolean drawTitle) {
        super(parent.getEventHandler(), parent);
        this.drawTitle = drawTitle;

        // The weight field already starts at zero, so this sends a zero difference up and creating
        // an empty branch leaves ancestor totals unchanged.
        setWeight(0.0);
        this.title = title;
        children = new ArrayList<TreeMapNode>();
    }

    /**
     * Adds a branch node to this node.
     *
     * @param title
     *            name of the node.
     * @param drawTitle whether to draw a title/label
     * @return the new branch node
     */
    public TreeMapBranchNode addBranchNode(String title, boolean drawTitle) {
        TreeMapBranchNode newNode = new TreeMapBranchNode(this, title, drawTitle);
        children.add(newNode);
        return newNode;
    }

    /**
     * Adds a leaf node to this node.
     *
     * @param value content of the leaf
     * @return new leaf node
     */
    public TreeMapLeafNode addLeafNode(TreeMapValue value) {
        // The leaf's constructor adds its value's weight to this node and its ancestors, so no
        // weight update is needed here.
        TreeMapLeafNode newNode = new TreeMapLeafNode(this, value);
        children.add(newNode);
        return newNode;
    }

    /**
     * Returns the children of this node.
     *
     * @return children
     */
    public List<TreeMapNode> getChildren() {
        // Returns the backing list itself, which SplitStrategy passes on to its subclasses.
        return children;
    }

    /**
     * @return false (always false for this node)
     */
    public boolean isLeaf() {
        return false;
    }

    /**
     * Every call builds fresh border, title and clip shapes, dropping earlier ones along with any
     * hover colouring; FXTreeMap calls this on the displayed root on every layout.
     */
    public void setOuterDimensions(Area area) {
        super.setOuterDimensions(area);
        // Create the views.
        initUiNodes();
    }

    public void clearDimensions() {
        super.clearDimensions();

        // Dropping the shapes matches the null dimensions: updateNodes skips nodes without
        // dimensions, and the hover handlers test titleRectangle for null.
        borderRectangle = null;
        titleRectangle = null;
        titleLabel = null;
        titleLabelClip = null;

        for (TreeMapNode child : children) {
            child.clearDimensions();
        }
    }

    private void initUiNodes() {
        // Border rectangle, which may or may not be visible
        borderRectangle = new Rectangle();
        // The black fill shows wherever children leave the inner area uncovered, and the one-pixel
        // inside stroke lies exactly on the border that getInnerDimensions subtracts.
        borderRectangle.setFill(Color.BLACK);
        borderRectangle.setStroke(Color.BLACK);
        borderRectangle.setStrokeWidth(BORDER_WIDTH);
        borderRectangle.setStrokeType(StrokeType.INSIDE);

        // Title background rectangle.
        titleRectangle = new Rectangle();
        titleRectangle.setFill(Color.WHITE);

        // The clip rectangle, which will be used for the title text.
        titleLabelClip = new Rectangle();

        // The text displaying the title of this panel.
        titleLabel = new Text(title);
        titleLabel.setFont(TITLE_FONT);
        titleLabel.setClip(titleLabelClip);
        titleLabel.setTextOrigin(VPos.TOP);
        titleLabel.setTextAlignment(TextAlignment.CENTER);
        titleLabel.setFill(Color.BLACK);
        titleLabel.setCursor(Cursor.HAND);
        titleLabel.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(final MouseEvent t) {
                // Passes this branch to the shared handler, which decides what a title click does.
                getEventHandler().onBranchNodeTitleClicked(TreeMapBranchNode.this);
            }
        });
        titleLabel.setOnMouseEntered(new EventHandler<MouseEvent>() {
            public void handle(final MouseEvent t) {
                onMouseEnteredChild();
            }
        });
        titleLabel.setOnMouseExited(new EventHandler<MouseEvent>() {
            public void handle(final MouseEvent t) {
                onMouseExitedChild();
            }
        });
    }

    /**
     * Adds some weight to this node.
     *
     * @param weight weight to add
     */
    public void addWeight(double weight) {
        // Recurses to the root, so adding 4 to a branch two levels down adds 4 to its parent and
        // to the root as well.
        this.weight += weight;
        if (getParent() != null) {
            getParent().addWeight(weight);
        }
    }

    /**
     * Sets the weight.
     *
     * @param weight
     *            weight
     */
    public void setWeight(double weight) {
        // Negative weights are stored as their absolute value, and only the difference is sent up,
        // e.g. changing weight 5 to -8 stores 8 and adds 3 to each ancestor.
        final double newWeight = Math.abs(weight);
        if (getParent() != null) {
            getParent().addWeight(newWeight - this.weight);
        }
        this.weight = newWeight;
    }

    public double getWeight() {
        return weight;
    }

    public void updateNodes(ObservableList<Node> childNodes, ColorProvider colorProvider) {
        // The root draws no frame, and a node without dimensions draws nothing, but both still
        // recurse so that laid-out children appear.
        if (!isRootNode() && (getDimensions() != null)) {
            // Added first so the title shapes and the children added after it paint over its black
            // fill.
            childNodes.add(borderRectangle);
            borderRectangle.setX(getX());
            borderRectangle.setY(getY());
            borderRectangle.setWidth(getWidth());
            borderRectangle.setHeight(getHeight());

            if (showTitle()) {
                // Add the title nodes.
                childNodes.add(titleRectangle);
                titleRectangle.setX(getX());
                titleRectangle.setY(getY());
                titleRectangle.setWidth(getWidth());
                titleRectangle.setHeight(TITLE_HEIGHT);

                childNodes.add(titleLabel);
                titleLabelClip.setX(getX());
                titleLabelClip.setY(getY());
                titleLabelClip.setWidth(getWidth());
                titleLabelClip.setHeight(titleRectangle.getHeight());
                titleLabel.setX(getX());
                titleLabel.setY(getY());
                // Wrapping at the node width lets the centre alignment centre the title across the
                // bar.
                titleLabel.setWrappingWidth(getWidth());
            }
        }

        for (TreeMapNode child : children) {
            child.updateNodes(childNodes, colorProvider);
        }
    }

    private boolean showTitle() {
        if (!drawTitle) {
            return false;
        }

        // Both limits are strict, e.g. a node 30 wide or 22 high gets no title.
        if ((getWidth() <= MIN_WIDTH_TO_SHOW_TITLE) || (getHeight() <= MIN_HEIGHT_TO_SHOW_TITLE)) {
            return false;
        }

        return true;
    }

    public Area getInnerDimensions() {
        final Area outer = getDimensions();
        if (!isRootNode()) {
            // For a non-root node at (0, 0, 100, 80) that shows its title, the inner area is (1,
            // 17, 98, 62): one pixel of border on each side plus the 16-pixel title bar.
            final double totalHeight = BORDER_WIDTH + (showTitle() ? TITLE_HEIGHT : 0);
            return new Area(outer.getX() + BORDER_WIDTH, outer.getY() + totalHeight, outer.getWidth() - DOUBLE_BORDER_WIDTH, outer.getHeight() - DOUBLE_BORDER_WIDTH - (showTitle() ? TITLE_HEIGHT : 0));
        } else {
            return outer;
        }
    }

    public void onMouseEnteredChild() {
        if (titleRectangle != null) {
            // titleRectangle is null before setOuterDimensions has run and after clearDimensions,
            // so such nodes skip the highlight.
            titleRectangle.setFill(Color.ORANGE);
            titleLabel.setUnderline(true);

            if (drawTitle) {
                borderRectangle.setStroke(Color.ORANGE);
                borderRectangle.setStrokeWidth(BORDER_WIDTH);
            }
        }

        if (getParent() != null) {
            getParent().onMouseEnteredChild();
        }
    }

    public void onMouseExitedChild() {
        if (titleRectangle != null) {
            titleRectangle.setFill(Color.WHITE);
            titleLabel.setUnderline(false);

            borderRectangle.setStroke(Color.BLACK);
            borderRectangle.setStrokeWidth(BORDER_WIDTH);
        }

        if (getParent() != null) {
            getParent().onMouseExitedChild();
        }
    }
}
