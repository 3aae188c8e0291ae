package au.com.bravitro.trademax.client.support.cell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Buy/sell descriptions as they are, styled "buyCellText" when they start with B (e.g. "Buy", "B")
 * and "sellCellText" when they start with S.
 */
public class BuySellCellFactory<S> implements Callback<TableColumn<S, String>, TableCell<S, String>> {

    static final String BUY_STYLE = "buyCellText";
    static final String SELL_STYLE = "sellCellText";

    @Override
    public TableCell<S, String> call(TableColumn<S, String> column) {
        return new FormattedTableCell<>(String::valueOf, value -> {
            String text = String.valueOf(value).trim().toUpperCase();
            return text.startsWith("B") ? BUY_STYLE : text.startsWith("S") ? SELL_STYLE : null;
        });
    }
}
