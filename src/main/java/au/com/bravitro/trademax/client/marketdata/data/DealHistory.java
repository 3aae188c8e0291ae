/*
 * Pairs a list of deals with the time it was current as at. Both are stored as given and returned
 * unchanged.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import java.util.Date;
import java.util.List;

public class DealHistory {
    private final List<DealData> deals;
    private final Date asAt;

    public DealHistory(List<DealData> deals, Date asAt) {

        this.deals = deals;
        this.asAt = asAt;
    }

    public List<DealData> getDeals() {
        return deals;
    }

    public Date getAsAt() {
        return asAt;
    }
}
