package au.com.bravitro.trademax.client.widget.heatmap.treemap.splitters;

import au.com.bravitro.trademax.client.widget.heatmap.treemap.Area;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.SplitStrategy;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.TreeMapBranchNode;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.TreeMapNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Squarified layout: the nodes, heaviest first, are laid in rows along the shorter side of the
 * free area; a row takes nodes while that keeps its worst aspect ratio from growing. Each node's
 * area is in proportion to its weight. Branches are laid out again inside their inner area.
 */
public class SplitSquarified extends SplitStrategy {

	@Override
	protected void calculatePositionsRec(Area dimensions, double totalWeight, List<TreeMapNode> items) {
		List<TreeMapNode> sorted = new ArrayList<TreeMapNode>(items);
		sortList(sorted);

		double x = dimensions.getX();
		double y = dimensions.getY();
		double width = Math.max(0, dimensions.getWidth());
		double height = Math.max(0, dimensions.getHeight());
		double scale = (totalWeight > 0) ? (width * height) / totalWeight : 0;

		int start = 0;
		while (start < sorted.size()) {
			double side = Math.min(width, height);
			// Grow the row while its worst ratio does not get worse.
			int end = start;
			double rowArea = 0;
			double worst = Double.POSITIVE_INFINITY;
			while (end < sorted.size()) {
				double area = rowArea + sorted.get(end).getWeight() * scale;
				double ratio = worstRatio(sorted, start, end, area, side, scale);
				if ((end > start) && (ratio > worst)) {
					break;
				}
				worst = ratio;
				rowArea = area;
				end++;
			}

			double thickness = (side > 0) ? rowArea / side : 0;
			boolean column = width >= height;
			double offset = 0;
			for (int i = start; i < end; i++) {
				TreeMapNode node = sorted.get(i);
				double length = (thickness > 0) ? node.getWeight() * scale / thickness : 0;
				Area area = column ? new Area(x, y + offset, thickness, length) : new Area(x + offset, y, length, thickness);
				offset += length;
				place(node, area);
			}
			if (column) {
				x += thickness;
				width = Math.max(0, width - thickness);
			} else {
				y += thickness;
				height = Math.max(0, height - thickness);
			}
			start = end;
		}
	}

	private void place(TreeMapNode node, Area area) {
		node.setOuterDimensions(area);
		if (!node.isLeaf()) {
			List<TreeMapNode> children = ((TreeMapBranchNode) node).getChildren();
			if (!children.isEmpty()) {
				calculatePositionsRec(node.getInnerDimensions(), sumWeight(children), children);
			}
		}
	}

	/**
	 * The largest ratio of long to short side among the row's nodes from first to last, when the
	 * row covers rowArea along a side of the given length.
	 */
	private static double worstRatio(List<TreeMapNode> nodes, int first, int last, double rowArea, double side, double scale) {
		if ((rowArea <= 0) || (side <= 0)) {
			return Double.POSITIVE_INFINITY;
		}
		double worst = 0;
		double thickness = rowArea / side;
		for (int i = first; i <= last; i++) {
			double length = nodes.get(i).getWeight() * scale / thickness;
			if (length <= 0) {
				return Double.POSITIVE_INFINITY;
			}
			worst = Math.max(worst, Math.max(thickness / length, length / thickness));
		}
		return worst;
	}
}
