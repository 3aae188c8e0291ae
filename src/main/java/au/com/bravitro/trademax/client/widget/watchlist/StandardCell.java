package au.com.bravitro.trademax.client.widget.watchlist;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;

import java.text.NumberFormat;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;

/**
 * Shows numbers for instrument price rows. Integer and Long values use a grouped integer format,
 * other Number types use String.valueOf, and empty or null cells are cleared.
 */
class StandardCell<T extends Number> extends TableCell<InstrumentPriceData, T> {

    @Override
    protected void updateItem(T value, boolean empty) {

        if (!empty && value != null) {
            if (value instanceof Integer || value instanceof Long) {
                // Only whole values reach here, so 1234567 shows as "1,234,567" in an English
                // locale.
                setText(NumberFormat.getIntegerInstance().format(value));
            } else {
                setText(String.valueOf(value));
            }

            // Alignment is set only for non-empty cells and is not reset when the cell later
            // becomes empty.
            setAlignment(Pos.CENTER_RIGHT);

        } else {
            setText(null);
        }

    }

}
