package au.com.bravitro.trademax.client.widget.watchlist;

import au.com.bravitro.trademax.client.marketdata.data.TradingState;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import com.dionglobal.trademax.common.util.EnumUtil;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * Cell factory for trading state columns. Each call builds a new AbstractTableCell whose non-empty
 * update shows the state's name after EnumUtil.getNameAsCamelCase has converted it. Empty cells
 * are left to AbstractTableCell.
 */
public class TradingStateCellFactory<T> implements Callback<TableColumn<T, TradingState>, TableCell<T, TradingState>> {

    @Override
    public TableCell<T, TradingState> call(TableColumn<T, TradingState> column) {
        return new AbstractTableCell<T, TradingState>() {
            @Override
            protected void updateItemNotEmpty(@Nonnull TradingState tradingState) {
                // The name is read once per update, so a later change to nameProperty shows only
                // when the cell is updated again.
                setText(EnumUtil.getNameAsCamelCase(tradingState.nameProperty().get()));
            }
        };
    }
}
