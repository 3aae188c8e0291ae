/*
 * Creates centred table cells that show Boolean values through one disabled CheckBox per cell,
 * refreshed on every non-empty update.
 */
package au.com.bravitro.trademax.client.support.cell;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * Boolean values as check boxes that cannot be changed from the table.
 */
public class ReadOnlyCheckBoxCellFactory<S> implements Callback<TableColumn<S, Boolean>, TableCell<S, Boolean>> {

    @Override
    public TableCell<S, Boolean> call(TableColumn<S, Boolean> column) {
        return new AbstractTableCell<S, Boolean>() {
            private final CheckBox checkBox = new CheckBox();

            {
                // Disabling the box stops clicks from toggling it, so the tick only ever comes
                // from the item.
                checkBox.setDisable(true);
                setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItemNotEmpty(@Nonnull Boolean item) {
                // Comparing with Boolean.TRUE means only a true item ticks the box.
                checkBox.setSelected(Boolean.TRUE.equals(item));
                setGraphic(checkBox);
            }
        };
    }
}
