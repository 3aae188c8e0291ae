/*
 * Builds tree-table cells for a side-and-transaction-type value, each reusing one two-line widget
 * as its graphic. The first line shows the transaction type if present, else the order side, with
 * the buy or sell style class chosen from it; the second line shows the pending transaction type
 * or is blank.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.AbstractTreeTableCell;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;

import javafx.geometry.Pos;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class SideAndTransactionTypeCellFactoryT<S> implements Callback<TreeTableColumn<S, Order.SideAndTransactionType>,
        TreeTableCell<S, Order.SideAndTransactionType>> {

    /**
     * Style class names added to the widget's first line; DEBIT and BUY map to the buy class,
     * CREDIT and SELL to the sell class.
     */
    private static final String BUY_CELL_STYLE_CLASS = "buyCellText";
    private static final String SELL_CELL_STYLE_CLASS = "sellCellText";

    @Override
    public TreeTableCell<S, Order.SideAndTransactionType> call(TreeTableColumn<S, Order.SideAndTransactionType> tableColumn) {
        return new AbstractTreeTableCell<S, Order.SideAndTransactionType>() {
            // Kept for the life of the cell and shown for every row it renders, which is why each
            // branch below clears the opposite class.
            private final MultiLineCellWidget widget = new MultiLineCellWidget(Pos.TOP_LEFT);

            @Override
            protected void updateItemNotEmpty(@Nonnull Order.SideAndTransactionType value) {
                setGraphic(widget);

                // A set transaction type wins over the side: CREDIT with side BUY shows "CREDIT"
                // in the sell style.
                Order.TransactionType transactionType = value.transactionTypeProperty().getValue();
                if (transactionType != null) {
                    if (transactionType == Order.TransactionType.DEBIT) {
                        StyleClassUtils.addStyleClass(widget.getFirstLineStyleClass(), BUY_CELL_STYLE_CLASS);
                        StyleClassUtils.removeStyleClass(widget.getFirstLineStyleClass(), SELL_CELL_STYLE_CLASS);
                    } else if (transactionType == Order.TransactionType.CREDIT) {
                        StyleClassUtils.removeStyleClass(widget.getFirstLineStyleClass(), BUY_CELL_STYLE_CLASS);
                        StyleClassUtils.addStyleClass(widget.getFirstLineStyleClass(), SELL_CELL_STYLE_CLASS);
                    } else {
                        // Transaction types other than DEBIT and CREDIT show their name unstyled.
                        StyleClassUtils.removeAllStyleClasses(widget.getFirstLineStyleClass(), BUY_CELL_STYLE_CLASS, SELL_CELL_STYLE_CLASS);
                    }
                    widget.setFirstLineText(transactionType.name());
                } else {
                    // The side is consulted only when the transaction type is null.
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
                    // With no side the first line is blank and carries neither class.
                    widget.setFirstLineText(side != null ? side.name() : "");
                }

                // Blanked when there is no pending type so a reused cell shows nothing left over
                // from a previous row.
                if (value.pendingTransactionTypeProperty().getValue() != null) {
                    widget.setSecondLineText(value.pendingTransactionTypeProperty().getValue().name());
                } else {
                    widget.setSecondLineText("");
                }
            }
        };
    }
}
