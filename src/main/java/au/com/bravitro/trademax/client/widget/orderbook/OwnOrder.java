package au.com.bravitro.trademax.client.widget.orderbook;

/**
 * Represents a user's own order in the order book.
 */
public class OwnOrder {
}
