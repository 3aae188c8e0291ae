/*
 * Carries two independent ticker settings, both fixed at construction: whether the ticker itself
 * is shown and whether its prices are shown.
 */
package au.com.bravitro.trademax.client.events;

public class TickerSettingsUpdatedEvent {

    private final boolean tickerVisible;
    private final boolean tickerPricesVisible;

    public TickerSettingsUpdatedEvent(boolean tickerVisible, boolean tickerPricesVisible) {
        this.tickerVisible = tickerVisible;
        this.tickerPricesVisible = tickerPricesVisible;
    }

    public boolean isTickerVisible() {
        return tickerVisible;
    }

    public boolean isTickerPricesVisible() {
        return tickerPricesVisible;
    }
}
