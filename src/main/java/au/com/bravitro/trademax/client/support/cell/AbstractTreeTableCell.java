package au.com.bravitro.trademax.client.support.cell;

import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;

import javax.annotation.Nonnull;

/**
 * Tree table counterpart of {@link AbstractTableCell}.
 */
public abstract class AbstractTreeTableCell<S, T> extends TreeTableCell<S, T> {

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            updateItemEmpty();
        } else {
            updateItemNotEmpty(item);
        }
    }

    protected void updateItemEmpty() {
        setText(null);
        setGraphic(null);
    }

    protected abstract void updateItemNotEmpty(@Nonnull T item);

    /**
     * The item of the row this cell shows, or null when the cell is not in a row.
     */
    protected S getRowItem() {
        TreeTableRow<S> row = getTableRow();
        return row == null ? null : row.getItem();
    }
}
