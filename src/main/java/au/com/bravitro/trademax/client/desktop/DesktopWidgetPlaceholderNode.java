/*
 * Stands in for a DesktopWidgetNode in the layout: its own node is an empty styled StackPane,
 * while widget lookup, config visiting and every show/hide lifecycle call go on to the replaced
 * node, so the real widget keeps receiving them.
 */
package au.com.bravitro.trademax.client.desktop;

import au.com.bravitro.trademax.client.config.ConfigVisitor;
import au.com.bravitro.trademax.client.widget.Widget;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

public class DesktopWidgetPlaceholderNode extends DesktopNode{

	private final DesktopWidgetNode replacedDesktopNode;
	private final Node replacementContent;
	
	public DesktopWidgetPlaceholderNode(DesktopWidgetNode replacedDesktopNode){
		this.replacedDesktopNode = replacedDesktopNode;
		
		replacementContent = new StackPane();
		replacementContent.getStyleClass().add("desktop-node-replacement");
	}
	
	@Override
	public boolean containsWidget(Widget widget) {
		return replacedDesktopNode.containsWidget(widget);
	}

	@Override
	public void accept(ConfigVisitor visitor) {
		// delegate to the real widget node
		replacedDesktopNode.accept(visitor);
	}

	/**
	 * Returns the empty pane, not the replaced node's pane.
	 */
	@Override
	public Node getNode() {
		return replacementContent;
	}

	// forward the messages so that the underlying widget always gets them
	@Override
	public void viewWillShow() {
		replacedDesktopNode.viewWillShow();
	}

	@Override
	public void viewDidShow() {
		replacedDesktopNode.viewDidShow();
	}

	@Override
	public void viewWillHide() {
		replacedDesktopNode.viewWillHide();
	}

	@Override
	public void viewDidHide() {
		replacedDesktopNode.viewDidHide();
	}

}
