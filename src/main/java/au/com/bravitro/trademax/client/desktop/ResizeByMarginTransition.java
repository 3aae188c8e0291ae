/*
 * Animates a node's StackPane margin from one set of insets to another over a single eased cycle.
 */
package au.com.bravitro.trademax.client.desktop;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

public class ResizeByMarginTransition extends Transition{

	private final Node node;
	private final Insets startInsets;
	private final Insets targetInsets;

	public ResizeByMarginTransition(Node node, Insets startInsets, Insets targetInsets, Duration duration){
		this.node = node;
		this.startInsets = startInsets;
		this.targetInsets = targetInsets;
		setInterpolator(Interpolator.EASE_BOTH);
		setCycleDuration(duration);
		setCycleCount(1);
	}
	
	@Override
	protected void interpolate(double frac) {
		// Each side is a linear blend of start and target at the eased fraction: a top going from
		// 0 to 24 at fraction 0.5 gives 12.
		double top = startInsets.getTop() + ((targetInsets.getTop() - startInsets.getTop()) * frac);
		double right = startInsets.getRight() + ((targetInsets.getRight() - startInsets.getRight()) * frac);
		double bottom = startInsets.getBottom() + ((targetInsets.getBottom() - startInsets.getBottom()) * frac);
		double left = startInsets.getLeft() + ((targetInsets.getLeft() - startInsets.getLeft()) * frac);
		// The margin is a StackPane layout constraint, so it changes layout only while the node's
		// parent is a StackPane.
		StackPane.setMargin(node, new Insets(top, right, bottom, left));
	}

}
