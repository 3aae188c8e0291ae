/*
 * Lets a table of CombinedOrderRow reuse cell value callbacks written for Order or MarketOrder.
 * Each call is routed by whether the row has a market order.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class CombinedOrderRowCellValueFactory<T> implements Callback<TableColumn.CellDataFeatures<CombinedOrderRow, T>, ObservableValue<T>> {

  private final Callback<TableColumn.CellDataFeatures<Order, T>, ObservableValue<T>> orderCallback;
  private final Callback<TableColumn.CellDataFeatures<MarketOrder, T>, ObservableValue<T>> marketOrderCallback;

  public CombinedOrderRowCellValueFactory(Callback<TableColumn.CellDataFeatures<Order, T>, ObservableValue<T>> orderCallback) {
    this(orderCallback, null);
  }

  public CombinedOrderRowCellValueFactory(Callback<TableColumn.CellDataFeatures<Order, T>, ObservableValue<T>> orderCallback, Callback<TableColumn.CellDataFeatures<MarketOrder, T>, ObservableValue<T>> marketOrderCallback) {
    this.orderCallback = orderCallback;
    this.marketOrderCallback = marketOrderCallback;
  }

  @Override
  public ObservableValue<T> call(TableColumn.CellDataFeatures<CombinedOrderRow, T> cellDataFeatures) {
    if(cellDataFeatures.getValue().hasMarketOrder()){
      if(marketOrderCallback == null){
        // With no market order callback, market order rows get a null observable value, so their
        // cell has no value in this column.
        return null;
      }
      // Builds a new CellDataFeatures with a null table and column, so a wrapped callback may rely
      // only on getValue().
      return marketOrderCallback.call(new TableColumn.CellDataFeatures(null, null, cellDataFeatures.getValue().getMarketOrder()));
    }
    return orderCallback.call(new TableColumn.CellDataFeatures(null, null, cellDataFeatures.getValue().getOrder()));
  }

}
