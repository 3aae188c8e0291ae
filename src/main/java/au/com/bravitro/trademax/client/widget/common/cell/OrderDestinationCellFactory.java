/*
 * Supplies JavaFX table cells that display an order destination by setting the cell text to its
 * display name, with a new cell built for each call to the factory.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class OrderDestinationCellFactory<S> implements Callback<TableColumn<S, OrderDestinationTypeProxy>, TableCell<S, OrderDestinationTypeProxy>> {

  @Override
  public TableCell<S, OrderDestinationTypeProxy> call(TableColumn<S, OrderDestinationTypeProxy> tableColumn) {
    return new AbstractTableCell<S, OrderDestinationTypeProxy>() {
      @Override
      protected void updateItemNotEmpty(@Nonnull OrderDestinationTypeProxy value) {
        // Sets text only; no graphic is used.
        setText(value.getDisplayName());
      }
    };
  }

}
