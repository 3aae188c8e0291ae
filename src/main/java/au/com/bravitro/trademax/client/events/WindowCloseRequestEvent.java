/*
 * Names the TradeMaxWindow that a close request applies to, fixed at construction.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.TradeMaxWindow;

public class WindowCloseRequestEvent {

    private final TradeMaxWindow window;

    public WindowCloseRequestEvent(TradeMaxWindow window) {
        this.window = window;
    }

    public TradeMaxWindow getWindow() {
        return window;
    }
}
