package au.com.bravitro.trademax.client.support.table;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

/**
 * Tree table view whose user picks the visible columns from a menu.
 */
public class ConfigurableTreeTableView<T> extends TreeTableView<T> {

    /**
     * A menu with a check item per column, bound to the column's visibility.
     */
    public MenuItem getVisibleColumnsMenu(ContextMenu contextMenu) {
        Menu menu = new Menu("Visible Columns");
        for (TreeTableColumn<T, ?> column : getColumns()) {
            CheckMenuItem item = new CheckMenuItem(ColumnSpecs.key(column));
            item.selectedProperty().bindBidirectional(column.visibleProperty());
            menu.getItems().add(item);
        }
        return menu;
    }
}
