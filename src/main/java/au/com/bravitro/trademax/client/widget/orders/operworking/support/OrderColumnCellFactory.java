/*
 * Supplies both the value and the rendering for an order column. binding() wraps each row's order
 * in a binding that depends on the order's local change number. When that number changes, the
 * table sees an invalidation and redraws the cell, even though the value is still the same order
 * object. call() makes cells that each own one OrderColumnWidget, built from the app context, the
 * selected market order property and the double-click handler. Each cell refreshes that widget
 * with the order and whether its row is selected.
 */
package au.com.bravitro.trademax.client.widget.orders.operworking.support;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class OrderColumnCellFactory
        implements Callback<TableColumn<Order, Order>, TableCell<Order, Order>> {
    private final AppContext appContext;
    private final ObjectProperty<MarketOrder> selectedMarketOrder;
    private final EventHandler<MouseEvent> marketOrderDoubleClickHandler;

    /**
     * Its value is always the wrapped order; it exists only to turn changes of the local change
     * number into invalidations the table reacts to.
     */
    private static class OrderBinding extends ObjectBinding<Order> {
        private final Order order;

        private OrderBinding(final Order order) {
            this.order = order;
            bind(order.localChangeNumberProperty());
        }

        @Override
        public void dispose() {
            // Unbinding removes this binding's listener from the order's property, so a discarded
            // binding stops receiving its change events.
            unbind(order.localChangeNumberProperty());
        }

        @Override
        protected Order computeValue() {
            return order;
        }
    }

    public OrderColumnCellFactory(final AppContext appContext,
                                  final ObjectProperty<MarketOrder> selectedMarketOrder,
                                  final EventHandler<MouseEvent> marketOrderDoubleClickHandler) {
        this.appContext = appContext;
        this.selectedMarketOrder = selectedMarketOrder;
        this.marketOrderDoubleClickHandler = marketOrderDoubleClickHandler;
    }

    @Override
    public TableCell<Order, Order> call(final TableColumn<Order, Order> column) {
        return new AbstractTableCell<Order, Order>() {
            // One widget per cell, created once and refreshed with a different order each time the
            // table reuses the cell for another row.
            final OrderColumnWidget orderWidget;

            {
                orderWidget = new OrderColumnWidget(appContext, selectedMarketOrder,
                        marketOrderDoubleClickHandler);
                getStyleClass().add("OrderColumn");
            }

            @Override
            protected void updateItemNotEmpty(final @Nonnull Order order) {
                setGraphic(orderWidget);
                // The table row can be null before the cell is attached, and that case is treated
                // as not selected.
                orderWidget.updateWithOrder(order, getTableRow() != null && getTableRow().isSelected());
            }
        };
    }

    /**
     * Each call of the returned callback creates a new OrderBinding for that row's order.
     */
    public static Callback<TableColumn.CellDataFeatures<Order, Order>, ObservableValue<Order>> binding() {
        return new Callback<TableColumn.CellDataFeatures<Order, Order>, ObservableValue<Order>>() {
            @Override
            public ObservableValue<Order> call(
                    final TableColumn.CellDataFeatures<Order, Order> cellData) {
                // The order and the local change number - that needs the table cell to listen to change
                // events.
                return new OrderBinding(cellData.getValue());
            }
        };
    }
}
