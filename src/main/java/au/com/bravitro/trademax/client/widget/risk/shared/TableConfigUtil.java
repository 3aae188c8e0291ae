/*
 * Builds a small settings button whose context menu holds the table's visible-columns menu. A left
 * click opens the menu below the button and a right click opens the same menu through the button's
 * context menu, so both clicks show one shared menu instance.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.desktop.ComponentIcons;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.ContextMenu;

public class TableConfigUtil {

    private TableConfigUtil() {
    }

    public static Button createTableConfigButton(final ConfigurableTableView<?> tableView) {
        final ContextMenu contextMenu = new ContextMenu();
        final Node icon = ComponentIcons.makeSettingsIcon();
        final Button contextMenuButton = makeButton(icon);
        // Left click: show the menu anchored at the button's bottom edge with no offset.
        contextMenuButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                contextMenu.show(contextMenuButton, Side.BOTTOM, 0, 0);
            }
        });
        // Right click opens the same ContextMenu, so both ways show identical items.
        contextMenuButton.setContextMenu(contextMenu);
        // The menu gets one entry, the table's visible-columns menu, built with a reference back
        // to this context menu.
        contextMenu.getItems().add(tableView.getVisibleColumnsMenu(contextMenu, false));
        return contextMenuButton;
    }

    private static Button makeButton(Node graphic) {
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE value, so min and max both clamp to
        // the preferred 18x18 and the button keeps a fixed size; it is also skipped in focus
        // traversal.
        return ButtonBuilder.create().minWidth(Double.NEGATIVE_INFINITY)
                .minHeight(Double.NEGATIVE_INFINITY)
                .maxWidth(Double.NEGATIVE_INFINITY)
                .maxHeight(Double.NEGATIVE_INFINITY)
                .prefWidth(18)
                .prefHeight(18)
                .focusTraversable(false)
                .styleClass("titled-pane-context-menu")
                .graphic(graphic)
                .build();
    }
}
