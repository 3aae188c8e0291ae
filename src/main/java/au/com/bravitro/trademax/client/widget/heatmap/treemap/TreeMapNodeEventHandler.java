package au.com.bravitro.trademax.client.widget.heatmap.treemap;

/**
 * Event handler for the tree-map.
 */
public interface TreeMapNodeEventHandler {
	/**
	 * Invoked when the title of a branch was clicked.
	 * 
	 * @param branchNode
	 *            branch node
	 */
	void onBranchNodeTitleClicked(TreeMapBranchNode branchNode);

	/**
	 * Invoked when a mouse entered a small box.
	 * 
	 * @param leaf
	 *            leaf node
	 */
	void onMouseEnteredLeafNode(TreeMapLeafNode leaf);

	/**
	 * Invoked when a mouse exited a small box.
	 * 
	 * @param leaf
	 *            leaf node
	 */
	void onMouseExitLeafNode(TreeMapLeafNode leaf);
}
