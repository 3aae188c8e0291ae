/*
 * Lays out the direct children of a branch inside its inner area by handing them, with their
 * summed weight, to a subclass's recursive split; the root's dimensions must be set before this
 * runs.
 */
package au.com.bravitro.trademax.client.widget.heatmap.treemap;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Defines a strategy how area is split.
 */
public abstract class SplitStrategy {
	/**
	 * Calculates the positions of the nodes.
	 * 
	 * @param root
	 *            root node
	 */
	public void calculatePositions(TreeMapBranchNode root) {
		if (root == null) {
			return;
		}

		List<TreeMapNode> children = root.getChildren();
		// A branch with no children is left as it is, with no layout call.
		if (!children.isEmpty()) {
			calculatePositionsRec(root.getInnerDimensions(), sumWeight(children), children);
		}
	}

	protected abstract void calculatePositionsRec(Area dimensions, double totalWeight, List<TreeMapNode> items);

	protected double sumWeight(List<TreeMapNode> items) {
		double sum = 0;
		for (TreeMapNode item : items) {
			sum += item.getWeight();
		}

		return sum;
	}

	protected void sortList(List<TreeMapNode> items) {
		Collections.sort(items, new Comparator<TreeMapNode>() {
			public int compare(TreeMapNode o1, TreeMapNode o2) {
				// Reversed arguments give descending order, e.g. weights 2, 5, 3 become 5, 3, 2.
				return Double.compare(o2.getWeight(), o1.getWeight());
			}
		});
	}
}
