/*
 * Holds a depth snapshot together with a list of deals, storing and returning the two references
 * exactly as given, with no copying or checks.
 */
package au.com.bravitro.trademax.client.marketdata;

import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.marketdata.data.DepthDataImpl;

import java.util.List;

public class DepthSnapshotData {

    private final DepthDataImpl depthData;
    private final List<DealData> deals;

    public DepthSnapshotData(DepthDataImpl depthData, List<DealData> deals) {
        this.depthData = depthData;
        this.deals = deals;
    }

    public DepthDataImpl getDepthData() {
        return depthData;
    }

    public List<DealData> getDeals() {
        return deals;
    }
}
