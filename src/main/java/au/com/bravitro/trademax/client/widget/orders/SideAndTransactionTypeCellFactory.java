/*
 * Builds table cells for a side-and-transaction-type value, each reusing one two-line widget as
 * its graphic. The first line shows the transaction type when set, otherwise the order side,
 * styled with the buy or sell class; the second line shows the pending transaction type or
 * nothing.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class SideAndTransactionTypeCellFactory<S> implements Callback<TableColumn<S, Order.SideAndTransactionType>, TableCell<S, Order.SideAndTransactionType>> {

    /**
     * CSS class names: DEBIT and BUY get the buy class, CREDIT and SELL get the sell class.
     */
    private static final String BUY_CELL_STYLE_CLASS = "buyCellText";
    private static final String SELL_CELL_STYLE_CLASS = "sellCellText";

    @Override
    public TableCell<S, Order.SideAndTransactionType> call(TableColumn<S, Order.SideAndTransactionType> tableColumn) {
        return new AbstractTableCell<S, Order.SideAndTransactionType>() {

            // One widget per cell is reused for every row the cell shows, so each update must both
            // add and remove style classes or a class from an earlier row would remain.
            private final MultiLineCellWidget widget = new MultiLineCellWidget(Pos.TOP_LEFT);

            @Override
            protected void updateItemNotEmpty(@Nonnull Order.SideAndTransactionType value) {
                setGraphic(widget);

                // Transaction type takes precedence over side: transaction DEBIT with side SELL
                // shows "DEBIT" in the buy style.
                Order.TransactionType transactionType = value.transactionTypeProperty().getValue();
                if (transactionType != null) {
                    if (transactionType == Order.TransactionType.DEBIT) {
                        StyleClassUtils.addStyleClass(widget.getFirstLineStyleClass(), BUY_CELL_STYLE_CLASS);
                        StyleClassUtils.removeStyleClass(widget.getFirstLineStyleClass(), SELL_CELL_STYLE_CLASS);
                    } else if (transactionType == Order.TransactionType.CREDIT) {
                        StyleClassUtils.removeStyleClass(widget.getFirstLineStyleClass(), BUY_CELL_STYLE_CLASS);
                        StyleClassUtils.addStyleClass(widget.getFirstLineStyleClass(), SELL_CELL_STYLE_CLASS);
                    } else {
                        // Any other transaction type shows its name with neither class.
                        StyleClassUtils.removeAllStyleClasses(widget.getFirstLineStyleClass(), BUY_CELL_STYLE_CLASS, SELL_CELL_STYLE_CLASS);
                    }
                    widget.setFirstLineText(transactionType.name());
                } else {
                    // Only reached when no transaction type is set.
                    Order.SideType side = value.orderSideProperty().getValue();
                    if (side == Order.SideType.BUY) {
                        StyleClassUtils.addStyleClass(widget.getFirstLineStyleClass(), BUY_CELL_STYLE_CLASS);
                        StyleClassUtils.removeStyleClass(widget.getFirstLineStyleClass(), SELL_CELL_STYLE_CLASS);
                    } else if (side == Order.SideType.SELL) {
                        StyleClassUtils.removeStyleClass(widget.getFirstLineStyleClass(), BUY_CELL_STYLE_CLASS);
                        StyleClassUtils.addStyleClass(widget.getFirstLineStyleClass(), SELL_CELL_STYLE_CLASS);
                    } else {
                        StyleClassUtils.removeAllStyleClasses(widget.getFirstLineStyleClass(), BUY_CELL_STYLE_CLASS, SELL_CELL_STYLE_CLASS);
                    }
                    // A null side gives empty text with both classes removed.
                    widget.setFirstLineText(side != null ? side.name() : "");
                }

                // The second line is reset to empty when there is no pending type, so text from an
                // earlier row does not stay.
                if (value.pendingTransactionTypeProperty().getValue() != null) {
                    widget.setSecondLineText(value.pendingTransactionTypeProperty().getValue().name());
                } else {
                    widget.setSecondLineText("");
                }
            }
        };
    }
}
