package au.com.bravitro.trademax.client.support.cell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;

import javax.annotation.Nonnull;

/**
 * Table cell that splits an update into an empty case (no row or no value), which clears the cell,
 * and a non-empty case that subclasses render.
 */
public abstract class AbstractTableCell<S, T> extends TableCell<S, T> {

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
        TableRow<S> row = getTableRow();
        return row == null ? null : row.getItem();
    }
}
