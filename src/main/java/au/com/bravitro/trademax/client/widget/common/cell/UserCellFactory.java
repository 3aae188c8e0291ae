/*
 * Shows an order's user name on the first line and its IAM user name on the second, using a
 * two-line widget aligned top-left.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class UserCellFactory<T> implements Callback<TableColumn<T,Order>, TableCell<T, Order>> {

    @Override
    public TableCell<T, Order> call(TableColumn<T, Order> param) {
        return new AbstractTableCell<T, Order>() {
            // Created once per cell and updated in place on each new item, instead of being
            // rebuilt.
            private final MultiLineCellWidget widget = new MultiLineCellWidget(Pos.TOP_LEFT);

            @Override
            protected void updateItemNotEmpty(@Nonnull Order value) {
                String userName = value.userNameProperty().getValue();
                // Null names become empty strings, so the widget never shows text left over from a
                // previous row.
                widget.setFirstLineText(userName != null ? userName : "");
                String iamUserName = value.iamUserNameProperty().getValue();
                widget.setSecondLineText(iamUserName != null ? iamUserName : "");
                setGraphic(widget);
            }
        };
    }
}
