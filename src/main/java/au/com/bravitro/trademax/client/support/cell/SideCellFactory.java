package au.com.bravitro.trademax.client.support.cell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Renders the value of the cell as text, in the buy style ("buyCellText") where {@link #isBuy}
 * holds and the sell style ("sellCellText") where {@link #isSell} holds.
 */
public abstract class SideCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    @Override
    public TableCell<S, T> call(TableColumn<S, T> column) {
        return new FormattedTableCell<S, T>(String::valueOf, value -> {
            @SuppressWarnings("unchecked")
            T side = (T) value;
            return isBuy(side) ? BuySellCellFactory.BUY_STYLE : isSell(side) ? BuySellCellFactory.SELL_STYLE : null;
        });
    }

    protected abstract boolean isBuy(T value);

    protected abstract boolean isSell(T value);
}
