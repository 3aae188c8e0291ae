/*
 * Shiro permission over three attributes: exchange market, order destination type and client order
 * type. In implies, a null attribute on either side acts as a wildcard, and only two non-null
 * values that differ cause a refusal. For example, a permission with only a market set implies any
 * permission for that market or with no market. Because the check treats both sides alike, implies
 * is symmetric. equals and hashCode need all three fields to match.
 */
package au.com.bravitro.trademax.client.security;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;

import org.apache.shiro.authz.Permission;

public class ClientOrderTypePermission implements Permission {

    private final ExchangeMarket exchangeMarket;
    private final OrderDestinationTypeProxy orderDestinationType;
    private final Order.ClientOrderType clientOrderType;

    public ClientOrderTypePermission(ExchangeMarket exchangeMarket, OrderDestinationTypeProxy orderDestinationType, Order.ClientOrderType clientOrderType) {
        this.exchangeMarket = exchangeMarket;
        this.orderDestinationType = orderDestinationType;
        this.clientOrderType = clientOrderType;
    }

    @Override
    public boolean implies(Permission p) {
        if (!(p instanceof ClientOrderTypePermission)) {
            return false;
        }

        ClientOrderTypePermission other = (ClientOrderTypePermission) p;

        // Fields are compared with == here and in equals, so two values match only when they are
        // the same instance.
        if (orderDestinationType != null && other.orderDestinationType != null) {
            if (orderDestinationType != other.orderDestinationType) {
                return false;
            }
        }

        if (exchangeMarket != null && other.exchangeMarket != null) {
            if (exchangeMarket != other.exchangeMarket) {
                return false;
            }
        }

        if (clientOrderType != null && other.clientOrderType != null) {
            if (clientOrderType != other.clientOrderType) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ClientOrderTypePermission that = (ClientOrderTypePermission) o;

        if (clientOrderType != that.clientOrderType) {
            return false;
        }

        if (orderDestinationType != that.orderDestinationType) {
            return false;
        }

        if (exchangeMarket != that.exchangeMarket) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A null destination type seeds the hash with 11 and the other nulls add 0. This stays
        // consistent with equals, which needs identical fields.
        int result = orderDestinationType != null ? orderDestinationType.hashCode() : 11;
        result = 31 * result + (clientOrderType != null ? clientOrderType.hashCode() : 0);
        result = 31 * result + (exchangeMarket != null ? exchangeMarket.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ClientOrderTypePermission{" +
                "orderDestinationType=" + orderDestinationType +
                ", clientOrderType=" + clientOrderType +
                ", exchangeMarket=" + exchangeMarket +
                '}';
    }
}
