package au.com.bravitro.trademax.client.marketdata.data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One trade of the tick price chart: when it was done, its price and its volume.
 */
public class TickPriceChartDataItem {

    private final Date timestamp;
    private final BigDecimal price;
    private final long volume;

    public TickPriceChartDataItem(Date timestamp, BigDecimal price, long volume) {
        this.timestamp = timestamp;
        this.price = price;
        this.volume = volume;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public long getVolume() {
        return volume;
    }
}
