/*
 * Pairs a collection of heat map records of any element type with its as-at timestamp; both
 * references are final and stored as given.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import java.util.Collection;
import java.util.Date;

public class HeatMapResponse<T> {
    private final Collection<T> data;
    private final Date asAtTimestamp;

    public HeatMapResponse(Collection<T> data, Date asAtTimestamp) {
        this.data = data;
        this.asAtTimestamp = asAtTimestamp;
    }

    public Collection<T> getData() {
        return data;
    }

    public Date getAsAtTimestamp() {
        return asAtTimestamp;
    }
}
