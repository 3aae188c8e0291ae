/*
 * Looks up a deal's buy and sell market order ids in an XRefLookup and stores each result in that
 * side's cross-reference property on the deal.
 */
package au.com.bravitro.trademax.client.marketdata.listeners;

import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.orders.MarketOrderId;
import au.com.bravitro.trademax.client.orders.XRefLookup;

import java.util.function.Consumer;

public class DealDataXRefConsumer
        implements Consumer<DealData> {

    private XRefLookup xRefLookup;

    public DealDataXRefConsumer(final XRefLookup xRefLookup) {
        this.xRefLookup = xRefLookup;
    }

    @Override
    public void accept(DealData dealData) {
        final MarketOrderId buyMarketOrderId = dealData.getBuyMarketOrderId();
        // Each side is handled on its own: a null id skips only that side, leaving its
        // cross-reference property unchanged while the other side is still set.
        if (buyMarketOrderId != null) {
            dealData.orderBuyCrossReference().setValue(xRefLookup.get(buyMarketOrderId));
        }

        final MarketOrderId sellMarketOrderId = dealData.getSellMarketOrderId();
        if (sellMarketOrderId != null) {
            dealData.orderSellCrossReference().setValue(xRefLookup.get(sellMarketOrderId));
        }
    }

}
