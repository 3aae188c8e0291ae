package au.com.bravitro.trademax.client.widget.dde;

/**
 * Handles requests from Excel and responses to it.
 */
public interface ExcelServer {
	/**
	 * Sets up this DDE server and allows clients to connect to it.
	 */
	public void start() throws Exception;

	/**
	 * Stops this DDE server and unsubscribes from market data, disconnects DDE
	 * clients.
	 */
	public void stop() throws Exception;
}
