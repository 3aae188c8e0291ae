/*
 * Names the TradeMaxWindow that a save request applies to, fixed at construction.
 */
package au.com.bravitro.trademax.client.events;

import au.com.bravitro.trademax.client.TradeMaxWindow;

public class WindowSaveRequestEvent {

    private final TradeMaxWindow window;

    public WindowSaveRequestEvent(TradeMaxWindow window) {
        this.window = window;
    }

    public TradeMaxWindow getWindow() {
        return window;
    }
}
