/*
 * Sets an order line's order cross-reference to what the XRefLookup returns for its market order
 * id.
 */
package au.com.bravitro.trademax.client.marketdata.listeners;

import au.com.bravitro.trademax.client.marketdata.data.OrderLine;
import au.com.bravitro.trademax.client.orders.XRefLookup;

import java.util.function.Consumer;

public class OrderLineXRefConsumer implements Consumer<OrderLine> {

    private XRefLookup xRefLookup;

    public OrderLineXRefConsumer(final XRefLookup xRefLookup) {
        this.xRefLookup = xRefLookup;
    }

    @Override
    public void accept(OrderLine orderLine) {
        // The id goes to the lookup as it stands, null included, and the result replaces any
        // earlier reference on the line.
        orderLine.setOrderCrossReference(xRefLookup.get(orderLine.getMarketOrderId()));
    }

}
