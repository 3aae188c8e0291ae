/*
 * Renders one depth-line cell as either a cross reference or an order count. For own-order lines
 * it shows the cross reference and looks the order up in the orders data by exchange market and
 * order number. It then tags the cell with one of two style classes, depending on whether the app
 * context says the order is the user's own. Other lines show the number of orders.
 */
package au.com.bravitro.trademax.client.widget.depth;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.marketdata.data.DepthLine;
import au.com.bravitro.trademax.client.orders.OrderLite;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import java.text.NumberFormat;

import javafx.geometry.Pos;

import javax.annotation.Nonnull;

public class CrossReferenceOrQuantityCell extends AbstractTableCell<DepthLine, DepthLine.CrossRefAndNumberOfOrders> {


    private final OrdersData ordersData;
    private final AppContext appContext;

    public CrossReferenceOrQuantityCell(OrdersData ordersData, AppContext appContext) {
        this.ordersData = ordersData;
        this.appContext = appContext;
    }

    @Override
    protected void updateItemEmpty() {
        super.updateItemEmpty();
        // Cells are reused for other rows, so an empty cell must drop both cross-reference styles
        // or it would keep the last line's colouring.
        StyleClassUtils.removeAllStyleClasses(this, "depthWidgetCrossReference", "depthWidgetPersonalOrderCrossReference");
    }

    @Override
    protected void updateItemNotEmpty(@Nonnull DepthLine.CrossRefAndNumberOfOrders crossRefAndNumberOfOrders) {
        // The previous item's style is cleared first, so at most one of the two classes is present
        // after the update.
        StyleClassUtils.removeAllStyleClasses(this, "depthWidgetCrossReference", "depthWidgetPersonalOrderCrossReference");
        setAlignment(Pos.CENTER_RIGHT);
        if (crossRefAndNumberOfOrders.isOwnOrderDepthLine()) {
            setText(crossRefAndNumberOfOrders.getCrossReference());
            OrderLite order = ordersData.getOrderByMarketId(crossRefAndNumberOfOrders.getExchangeMarket(), crossRefAndNumberOfOrders.getOrderNumber());
            // If no order matches, the cross reference is still shown but without either style
            // class.
            if (order != null) {
                if (order.isMyOrder(appContext)) {
                    StyleClassUtils.addStyleClass(this, "depthWidgetPersonalOrderCrossReference");
                } else {
                    StyleClassUtils.addStyleClass(this, "depthWidgetCrossReference");
                }
            }
        } else {
            // Uses the default locale's integer format, so 1234 orders shows as "1,234" in an
            // English locale.
            setText(NumberFormat.getIntegerInstance().format(crossRefAndNumberOfOrders.getOrders()));
        }
    }



}
