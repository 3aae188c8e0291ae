/*
 * Computes the exchange markets on which one market order has open ids. The constructor binds the
 * order's open-id property, so a change to it invalidates the binding, and computeValue collects
 * the market of each open id.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.MarketOrderId;

import java.util.EnumSet;
import java.util.Set;

import javafx.beans.binding.ObjectBinding;

public class RestingExchangeMarketsMarketOrderBinding extends ObjectBinding<Set<ExchangeMarket>> {

    private final MarketOrder marketOrder;

    public RestingExchangeMarketsMarketOrderBinding(MarketOrder marketOrder) {
        this.marketOrder = marketOrder;
        bind(marketOrder.openMarketOrderIdsProperty());
    }

    @Override
    protected Set<ExchangeMarket> computeValue() {
        // Duplicates collapse: ids on ASX, ASX and CXA give {ASX, CXA}; no open ids give an empty
        // set.
        EnumSet<ExchangeMarket> restingExchangeMarkets = EnumSet.noneOf(ExchangeMarket.class);
        for (MarketOrderId marketOrderId : marketOrder.openMarketOrderIdsProperty()) {
            restingExchangeMarkets.add(marketOrderId.getExchangeMarket());
        }
        return restingExchangeMarkets;
    }
}
