/*
 * Carries the updated price-range highlighting setting as one boolean, set in the constructor and
 * never changed afterwards.
 */
package au.com.bravitro.trademax.client.events;

public class PriceRangeHighLightSettingUpdateEvent {
    private final boolean highLightPriceRanges;

    public PriceRangeHighLightSettingUpdateEvent(boolean highLightPriceRanges) {
        this.highLightPriceRanges = highLightPriceRanges;
    }

    public boolean isHighLightPriceRanges() {
        return highLightPriceRanges;
    }
}
