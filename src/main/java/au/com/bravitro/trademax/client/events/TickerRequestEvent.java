/*
 * Wraps one TickerRequest, set at construction, so it can travel as an event object.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.ticker.TickerRequest;

public class TickerRequestEvent {

    private final TickerRequest request;

    public TickerRequestEvent(TickerRequest request) {
        this.request = request;
    }

    public TickerRequest getRequest() {
        return request;
    }
}
