/*
 * Bundles the data the depth widget needs for one subscription: two instrument price feeds, the
 * depth data and the deals. It is built by the depth/deals/price subscription manager from its
 * child results.
 */
package au.com.bravitro.trademax.client.widget.depth;

import au.com.bravitro.trademax.client.marketdata.Deals;
import au.com.bravitro.trademax.client.marketdata.DepthData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.support.Disposable;

/**
 * DTO for things needed by the depth widget.
 */
public class DepthDealsPriceData implements Disposable {
    private final InstrumentPriceData priceData;
    private final InstrumentPriceData priceDataASX;
    private final DepthData depthData;
    private final Deals deals;

    /**
     * The values are stored as given, with no null checks.
     */
    public DepthDealsPriceData(final InstrumentPriceData priceData, final InstrumentPriceData priceDataASX, final DepthData depthData, final Deals deals) {
        this.priceData = priceData;
        this.priceDataASX = priceDataASX;
        this.depthData = depthData;
        this.deals = deals;
    }

    public InstrumentPriceData getPriceData() {
        return priceData;
    }

    public InstrumentPriceData getPriceDataASX() {
        return priceDataASX;
    }

    public DepthData getDepthData() {
        return depthData;
    }

    public Deals getDeals() {
        return deals;
    }

    /**
     * Disposing the bundle does nothing to the four objects it holds.
     */
    @Override
    public void dispose() {
    }
}
