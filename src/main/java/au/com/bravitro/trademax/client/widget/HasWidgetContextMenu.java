/*
 * Exposes a JavaFX context menu that other widget parts can take.
 */
package au.com.bravitro.trademax.client.widget;

import javafx.scene.control.ContextMenu;

public interface HasWidgetContextMenu {
    ContextMenu getContextMenu();
}
