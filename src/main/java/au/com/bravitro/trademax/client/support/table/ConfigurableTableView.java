package au.com.bravitro.trademax.client.support.table;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.util.StringConverter;

import au.com.bravitro.trademax.client.support.checklist.CheckListPopup;
import au.com.bravitro.trademax.client.support.checklist.CheckListSelector;

/**
 * Table view whose user picks the visible columns from a menu.
 */
public class ConfigurableTableView<T> extends MyTableView<T> {

    /**
     * Flipped on every visibility change made through the menu, so that listeners hear of it; its
     * value carries no meaning.
     */
    protected final BooleanProperty columnVisibilityChanged = new SimpleBooleanProperty();

    public ObservableValue<Boolean> columnVisibilityChangedProperty() {
        return columnVisibilityChanged;
    }

    /**
     * A menu listing the columns with a tick for each visible one. Clicking a name shows that
     * column alone and hides the context menu.
     */
    public MenuItem getVisibleColumnsMenu(final ContextMenu contextMenu) {
        return getVisibleColumnsMenu(contextMenu, true);
    }

    /**
     * The column list, as a sub-menu of the context menu, or (not as a sub-menu) as an item of its
     * own for a menu that holds nothing else.
     */
    public MenuItem getVisibleColumnsMenu(final ContextMenu contextMenu, boolean asSubMenu) {
        CheckListPopup<TableColumn<T, ?>> popup = createColumnsPopup(getColumns(), contextMenu);
        return asSubMenu ? new Menu(getVisibleColumnsMenuText(), null, popup.createMenuItem()) : popup.createMenuItem();
    }

    /**
     * A menu (to be named by the caller) for choosing which of the columns are visible.
     */
    protected Menu createColumnsMenu(List<TableColumn<T, ?>> columns, ContextMenu contextMenu) {
        return new Menu(null, null, createColumnsPopup(columns, contextMenu).createMenuItem());
    }

    private CheckListPopup<TableColumn<T, ?>> createColumnsPopup(List<TableColumn<T, ?>> columns, final ContextMenu contextMenu) {
        CheckListPopup<TableColumn<T, ?>> popup = new CheckListPopup<>();
        popup.setStringConverter(new StringConverter<TableColumn<T, ?>>() {
            @Override
            public String toString(TableColumn<T, ?> column) {
                return ColumnSpecs.key(column);
            }

            @Override
            public TableColumn<T, ?> fromString(String text) {
                throw new UnsupportedOperationException();
            }
        });
        popup.setSelectionChangedHandler((changed, checkBoxWasClicked) -> {
            for (CheckListSelector<TableColumn<T, ?>> selector : changed) {
                selector.getUnderlyingItem().setVisible(selector.isSelected());
            }
            if (!checkBoxWasClicked && contextMenu != null) {
                contextMenu.hide();
            }
            columnVisibilityChanged.set(!columnVisibilityChanged.get());
        });
        List<TableColumn<T, ?>> visible = new ArrayList<>();
        for (TableColumn<T, ?> column : columns) {
            if (column.isVisible()) {
                visible.add(column);
            }
        }
        popup.setItems(columns, visible, false);
        return popup;
    }

    protected String getVisibleColumnsMenuText() {
        return "Visible Columns";
    }
}
