/*
 * Names the TradeMaxWindow passed with a new-window request, fixed at construction.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.TradeMaxWindow;

public class WindowNewRequestEvent {

    private final TradeMaxWindow window;

    public WindowNewRequestEvent(TradeMaxWindow window) {
        this.window = window;
    }

    public TradeMaxWindow getWindow() {
        return window;
    }
}
