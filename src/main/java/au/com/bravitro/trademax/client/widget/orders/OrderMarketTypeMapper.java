/*
 * Classifies an exchange market: CXA, ASX and AU are domestic, any other market is international,
 * and null gives null.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;

import java.util.Arrays;
import java.util.List;

public class OrderMarketTypeMapper {

    public static OrderMarketType getOrderMarketType(ExchangeMarket exchangeMarket) {
        if (exchangeMarket == null) {
            return null;
        }
        // The list is rebuilt on each call, and membership is tested with equals.
        final List<ExchangeMarket> domesticExchangeMarkets = Arrays.asList(
                ExchangeMarket.CXA,
                ExchangeMarket.ASX,
                ExchangeMarket.AU);
        if (domesticExchangeMarkets.contains(exchangeMarket)) {
            return OrderMarketType.DOMESTIC;
        }
        return OrderMarketType.INTERNATIONAL;
    }
}
