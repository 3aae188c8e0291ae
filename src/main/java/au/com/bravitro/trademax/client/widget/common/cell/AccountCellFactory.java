/*
 * Supplies table and tree-table cells that show an order's account on two lines: the account name
 * first, then the account number. The number is followed by the current instruction's placer in
 * parentheses when there is one. The outer class serves plain table columns and the nested Tree
 * class serves tree-table columns, and both build the same text. Each cell creates its widget once
 * and reuses it for every order it shows.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderInstruction;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.AbstractTreeTableCell;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;

import com.google.common.base.Strings;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class AccountCellFactory<T> implements Callback<TableColumn<T, Order>, TableCell<T, Order>> {

    /**
     * Tree-table variant, with the same display as the table cell built by call below.
     */
    public static class Tree<T> implements Callback<TreeTableColumn<T, Order>, TreeTableCell<T, Order>> {
        @Override
        public TreeTableCell<T, Order> call(TreeTableColumn<T, Order> param) {
            return new AbstractTreeTableCell<T, Order>() {
                private final MultiLineCellWidget widget = new MultiLineCellWidget(Pos.TOP_LEFT);
                @Override
                @SuppressWarnings("Duplicates")
                protected void updateItemNotEmpty(@Nonnull Order order) {
                    String accountNumber = order.accountNumberProperty().getValue();
                    String accountName = order.accountNameProperty().getValue();

                    OrderInstruction currentInstruction = order.currentInstructionProperty().getValue();
                    // An order with no current instruction has no placer.
                    String placer = currentInstruction != null ? currentInstruction.placerProperty().getValue() : null;

                    // Account number 1001 with placer desk1 gives "1001 (desk1)"; a null or empty
                    // placer gives just "1001".
                    String numberAndPlacer = Strings.isNullOrEmpty(placer) ? accountNumber : accountNumber + " (" + placer + ")";

                    widget.setFirstLineText(accountName);
                    widget.setSecondLineText(numberAndPlacer);

                    // The same widget is set as the graphic on each update, with both of its lines
                    // replaced.
                    setGraphic(widget);
                }
            };
        }
    }

    @Override
    public TableCell<T, Order> call(TableColumn<T, Order> tableColumn) {
        // Plain table variant; its text is built exactly as in Tree.
        return new AbstractTableCell<T, Order>() {
            private final MultiLineCellWidget widget = new MultiLineCellWidget(Pos.TOP_LEFT);
            @Override
            @SuppressWarnings("Duplicates")
            protected void updateItemNotEmpty(@Nonnull Order order) {
                String accountNumber = order.accountNumberProperty().getValue();
                String accountName = order.accountNameProperty().getValue();

                OrderInstruction currentInstruction = order.currentInstructionProperty().getValue();
                String placer = currentInstruction != null ? currentInstruction.placerProperty().getValue() : null;

                String numberAndPlacer = Strings.isNullOrEmpty(placer) ? accountNumber : accountNumber + " (" + placer + ")";

                widget.setFirstLineText(accountName);
                widget.setSecondLineText(numberAndPlacer);

                setGraphic(widget);
            }
        };
    }
}
