package au.com.bravitro.trademax.client.widget.conditional;

/**
 * Event instructing something interested to find and show the order.
 */
public class ShowOrderEvent {

	/**
	 * A primitive int, because showOrder posts only after checking the id is not null.
	 */
	private final int orderId;
	private final Object source;

	public ShowOrderEvent(int orderId, Object source) {
		super();
		this.orderId = orderId;
		this.source = source;
	}

	/**
	 * @return order ID to show
	 */
	public int getOrderId() {
		return orderId;
	}

	/**
	 * @return requester of showing order (whoever posted the event)
	 */
	public Object getSource() {
		return source;
	}

}
