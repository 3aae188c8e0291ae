/*
 * Immutable pair of an order destination and an exchange market, with equals and hashCode defined
 * on both fields so pairs can serve as map keys or set members.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;

public class OrderDestinationAndExchangeMarket {
    private final OrderDestinationTypeProxy orderDestination;
    private final ExchangeMarket exchangeMarket;

    public OrderDestinationAndExchangeMarket(OrderDestinationTypeProxy orderDestination, ExchangeMarket exchangeMarket) {
        this.orderDestination = orderDestination;
        this.exchangeMarket = exchangeMarket;
    }

    public OrderDestinationTypeProxy getOrderDestination() {
        return orderDestination;
    }

    public ExchangeMarket getExchangeMarket() {
        return exchangeMarket;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderDestinationAndExchangeMarket that = (OrderDestinationAndExchangeMarket) o;

        // Fields are compared with ==, so two pairs are equal only when they hold the very same
        // destination and market objects, or nulls.
        if (exchangeMarket != that.exchangeMarket) return false;
        if (orderDestination != that.orderDestination) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, in line with equals treating two nulls as matching.
        int result = orderDestination != null ? orderDestination.hashCode() : 0;
        result = 31 * result + (exchangeMarket != null ? exchangeMarket.hashCode() : 0);
        return result;
    }
}
