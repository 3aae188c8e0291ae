/*
 * Sets a depth line's order cross-reference to what the XRefLookup returns for its market order
 * id.
 */
package au.com.bravitro.trademax.client.marketdata.listeners;

import au.com.bravitro.trademax.client.marketdata.data.DepthLine;
import au.com.bravitro.trademax.client.orders.XRefLookup;

import java.util.function.Consumer;

public class DepthLineXRefConsumer implements Consumer<DepthLine> {

    private XRefLookup xRefLookup;

    public DepthLineXRefConsumer(final XRefLookup xRefLookup) {
        this.xRefLookup = xRefLookup;
    }

    @Override
    public void accept(DepthLine depthLine) {
        // The id goes to the lookup as it stands, null included, and the result replaces any
        // earlier reference on the line.
        depthLine.setOrderCrossReference(xRefLookup.get(depthLine.getMarketOrderId()));
    }

}
