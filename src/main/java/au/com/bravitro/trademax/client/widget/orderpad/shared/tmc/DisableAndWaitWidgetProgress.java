/*
 * Shows a busy state for a node by putting a wait cursor on its scene and disabling its topmost
 * ancestor, then restores both afterwards. showProgress records the scene, its cursor, the root
 * node and that node's disable flag; hideProgress puts them back. The showing flag makes repeated
 * calls to either method do nothing until the other one has run.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.tmc;

import au.com.bravitro.trademax.client.widget.WidgetProgress;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;

public class DisableAndWaitWidgetProgress implements WidgetProgress {

	private final Node owner;
	private boolean showing = false;
	private Cursor previousCursor;
	private boolean wasDisable;
	private Node previousParent;
	private Scene previousScene;

	public DisableAndWaitWidgetProgress(Node owner) {
		this.owner = owner;
	}

	@Override
	public void showProgress() {
		if (!showing) {
			// The owner must already be in a scene, since the cursor is read from it straight
			// away.
			Scene scene = owner.getScene();
			previousScene = scene;
			previousCursor = scene.getCursor();
			// walk up to the topmost node
			Node parent = owner;
			while (parent.getParent() != null) {
				parent = parent.getParent();
			}
			previousParent = parent;
			wasDisable = parent.isDisable();
			scene.setCursor(Cursor.WAIT);
			parent.setDisable(true);
			showing = true;
		}
	}

	@Override
	public void hideProgress() {
		if (showing) {
			previousParent.setDisable(wasDisable);
			previousParent = null;
			previousScene.setCursor(previousCursor);
			previousScene = null;
			showing = false;
		}
	}

	@Override
	public void setProgressDelegate(WidgetProgress widgetProgress) {
		// Do nothing
	}

}
