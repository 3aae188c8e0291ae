/*
 * Creates table cells that show any value as String.valueOf renders it, with no alignment or
 * styling.
 */
package au.com.bravitro.trademax.client.support.cell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Values as their text.
 */
public class StringCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    @Override
    public TableCell<S, T> call(TableColumn<S, T> column) {
        return new FormattedTableCell<>(String::valueOf, null);
    }
}
