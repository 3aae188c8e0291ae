package au.com.bravitro.trademax.client.widget.heatmap.treemap;

import au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders.ColorProvider;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.splitters.SplitSquarified;

import javafx.scene.CacheHint;
import javafx.scene.layout.Region;

/**
 * Implements a tree-map
 */
public class FXTreeMap extends Region {
    private TreeMapBranchNode displayedRoot;
    private SplitStrategy splitStrategy;
    private ColorProvider colorProvider;
    private TreeMapBranchNode rootNode;

    /**
     * Constructs a tree-map
     */
    public FXTreeMap(ColorProvider colorProvider) {
        this.colorProvider = colorProvider;
        splitStrategy = new SplitSquarified();

        setSnapToPixel(true);
        setCacheHint(CacheHint.SPEED);
        prefHeight(Double.MAX_VALUE);
    }

    /**
     * Sets the branch node to be displayed.
     *
     * @param rootNode branch node
     */
    public void setRoot(TreeMapBranchNode rootNode) {
        // Unlike setRoots, this does not call requestLayout, so nothing is redrawn until the next
        // layout pass.
        this.rootNode = rootNode;
        displayedRoot = rootNode;
    }

    /**
     * Sets the root node and the branch node to be displayed.
     *
     * @param rootNode branch node
     * @param displayedNode displayed branch node
     */
    public void setRoots(TreeMapBranchNode rootNode, TreeMapBranchNode displayedNode) {
        this.rootNode = rootNode;
        displayedRoot = displayedNode;
        requestLayout();
    }

    public TreeMapBranchNode getDisplayedRoot() {
        return displayedRoot;
    }

    public TreeMapBranchNode getRootNode() {
        return rootNode;
    }

    /**
     * Sets the color provider for the tree-map.
     *
     * @param colorProvider color provider
     */
    public void setColorProvider(ColorProvider colorProvider) {
        this.colorProvider = colorProvider;
    }

    /**
     * Calculates the positions of the nodes.
     */
    public void calculatePositions() {
        // Does nothing until a root is set. The root's outer dimensions must already be set, since
        // the split reads them.
        if ((splitStrategy != null) && (displayedRoot != null)) {
            splitStrategy.calculatePositions(displayedRoot);
        }
    }

    @Override
    protected void layoutChildren() {
        // Every layout pass starts from an empty child list because updateNodes adds the same
        // Rectangle and Text objects again, and JavaFX rejects a node added twice to one parent.
        getChildren().clear();

        if (displayedRoot == null) {
            return;
        }

        final double width = getWidth();
        final double height = getHeight();

        // Calculate positions.
        displayedRoot.setOuterDimensions(new Area(0, 0, width, height));
        // Must run after the root's outer dimensions are set, because the split starts from the
        // root's inner area.
        calculatePositions();

        // Update nodes.
        displayedRoot.updateNodes(getChildren(), colorProvider);
    }

    /**
     * Zooms in the specified node or back out to the root node.
     *
     * @param branchNode the node to zoom in
     */
    public void zoomInOrOut(TreeMapBranchNode branchNode) {
        // Acts as a toggle. Passing the branch already displayed returns to the root, and any
        // other branch replaces it. Zoom never stacks.
        if (branchNode == displayedRoot) {
            displayedRoot = rootNode;
        } else {
            displayedRoot = branchNode;
        }

        requestLayout();
    }

    // The layout container's min and preferred sizes
    @Override
    protected double computeMinHeight(double width) {
        return 150;
    }

    @Override
    protected double computeMinWidth(double height) {
        return 200;
    }

    @Override
    protected double computePrefWidth(double height) {
        return 500;
    }

    @Override
    protected double computePrefHeight(double width) {
        return 400;
    }
}
