/*
 * Creates string table cells that draw their item with a Text graphic whose wrap width follows the
 * column.
 */
package au.com.bravitro.trademax.client.support.cell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.text.Text;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * Text that wraps onto more lines at the column's width, so the row grows to show all of it.
 */
public class WrappingTextCellFactory<S> implements Callback<TableColumn<S, String>, TableCell<S, String>> {

    @Override
    public TableCell<S, String> call(TableColumn<S, String> column) {
        return new AbstractTableCell<S, String>() {
            private final Text text = new Text();

            {
                // The binding tracks column resizes and keeps the wrap width 10 under the column
                // width; for example, a 200-wide column wraps at 190.
                text.wrappingWidthProperty().bind(column.widthProperty().subtract(10));
                text.getStyleClass().add("text");
                // A computed preferred height lets the row grow to the height of the wrapped text.
                setPrefHeight(USE_COMPUTED_SIZE);
            }

            @Override
            protected void updateItemNotEmpty(@Nonnull String item) {
                text.setText(item);
                // The cell's own text is cleared so only the wrapped Text graphic is drawn.
                setText(null);
                setGraphic(text);
            }
        };
    }
}
