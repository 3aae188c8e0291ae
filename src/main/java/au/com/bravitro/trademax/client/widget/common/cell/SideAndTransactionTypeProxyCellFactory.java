/*
 * Colours a side/transaction type column by toggling one of two style classes on each table cell.
 * When a transaction type is present it is used for both the text and the colour. Otherwise the
 * order side is used. Debit and buy get the buy class, credit and sell get the sell class, and
 * every other value gets neither.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.domain.trading.SideAndTransactionType;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.support.StyleClassUtils;

import com.dionglobal.trademax.common.util.EnumUtil;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Renders the transaction type using the same color as the corresponding
 * side type.
 *
 * On columns displaying both {@link SideTypeProxy} as well as {@link TransactionTypeProxy} values,
 * the transaction type takes priority over the side when it is available.
 * {@link TransactionTypeProxy#DEBIT} is styled as buy and {@link TransactionTypeProxy#CREDIT} as sell.
 *
 * @param <S> the type of the TableView generic type
 */
public class SideAndTransactionTypeProxyCellFactory<S> implements Callback<TableColumn<S, SideAndTransactionType>, TableCell<S, SideAndTransactionType>> {

    /**
     * The two style classes are mutually exclusive: each branch below adds at most one and removes
     * the other.
     */
    private static final String BUY_CELL_STYLE_CLASS = "buyLabel";
    private static final String SELL_CELL_STYLE_CLASS = "sellLabel";

    @Override
    public TableCell<S, SideAndTransactionType> call(TableColumn<S, SideAndTransactionType> tableColumn) {
        return new TableCell<S, SideAndTransactionType>() {
            @Override
            protected void updateItem(SideAndTransactionType value, boolean empty) {
                super.updateItem(value, empty);

                // Cells are reused across rows, so an empty cell must drop both classes or it
                // would keep the previous row's colour.
                if (empty || value == null) {
                    StyleClassUtils.removeAllStyleClasses(this, BUY_CELL_STYLE_CLASS, SELL_CELL_STYLE_CLASS);
                    // When the row is empty, the text is cleared.
                    setText(null);
                } else {

                    // A non-null transaction type takes priority, and the side is not read at all.
                    final TransactionTypeProxy transactionType = value.transactionTypeProperty().getValue();
                    if (transactionType != null) {
                        if (transactionType == TransactionTypeProxy.DEBIT) {
                            StyleClassUtils.addStyleClass(this, BUY_CELL_STYLE_CLASS);
                            StyleClassUtils.removeStyleClass(this, SELL_CELL_STYLE_CLASS);
                        } else if (transactionType == TransactionTypeProxy.CREDIT) {
                            StyleClassUtils.removeStyleClass(this, BUY_CELL_STYLE_CLASS);
                            StyleClassUtils.addStyleClass(this, SELL_CELL_STYLE_CLASS);
                        } else {
                            // Transaction types other than debit and credit are shown uncoloured,
                            // but their text is still set.
                            StyleClassUtils.removeAllStyleClasses(this, BUY_CELL_STYLE_CLASS, SELL_CELL_STYLE_CLASS);
                        }
                        // The text comes from EnumUtil.getNameAsCamelCase rather than the raw
                        // constant name.
                        setText(EnumUtil.getNameAsCamelCase(transactionType));
                    } else {
                        // Falls back to the side when there is no transaction type.
                        final SideTypeProxy side = value.orderSideProperty().getValue();

                        if (side == SideTypeProxy.BUY) {
                            StyleClassUtils.addStyleClass(this, BUY_CELL_STYLE_CLASS);
                            StyleClassUtils.removeStyleClass(this, SELL_CELL_STYLE_CLASS);
                        } else if (side == SideTypeProxy.SELL) {
                            StyleClassUtils.removeStyleClass(this, BUY_CELL_STYLE_CLASS);
                            StyleClassUtils.addStyleClass(this, SELL_CELL_STYLE_CLASS);
                        } else {
                            StyleClassUtils.removeAllStyleClasses(this, BUY_CELL_STYLE_CLASS, SELL_CELL_STYLE_CLASS);
                        }
                        // The side is shown by its raw constant name. A null side leaves the text
                        // empty and removes both classes.
                        setText(side == null ? null : side.name());
                    }
                }
            }
        };
    }
}
