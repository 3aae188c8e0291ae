/*
 * Builds a fresh table cell for each column request, whose text comes from the item's string form
 * passed to YesNoFlagType.
 */
package au.com.bravitro.trademax.client.widget.broker.util;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Shows a Y/N flag column as "Yes" or "No"; an empty cell stays empty.
 */
public class YesNoCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    @Override
    public TableCell<S, T> call(TableColumn<S, T> column) {
        return new TableCell<S, T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused across rows, so the text must be cleared here or a stale Yes or
                // No would remain.
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(YesNoFlagType.forFlag(item.toString()).getValue() ? "Yes" : "No");
                }
            }
        };
    }
}
