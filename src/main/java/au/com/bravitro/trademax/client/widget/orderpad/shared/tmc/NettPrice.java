/*
 * Pairs a price with the transaction type it applies to; both fields are final, are set in the
 * constructor and are only read afterwards.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.tmc;

import au.com.bravitro.trademax.client.orders.Order;

import java.math.BigDecimal;

public class NettPrice {

	private final Order.TransactionType transactionType;
	private final BigDecimal price;

	public NettPrice(Order.TransactionType transactionType, BigDecimal price) {
		this.transactionType = transactionType;
		this.price = price;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public Order.TransactionType getTransactionType() {
		return transactionType;
	}

}
