package au.com.bravitro.trademax.client.domain.types;

/**
 * The status of an order.
 */
public enum OrderStatusTypeProxy {
    PENDING_AUTHORISE, PENDING_OPERATOR, PENDING_MARKET, OPEN, CLOSED
}
