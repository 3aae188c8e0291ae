/*
 * Pairs a fixed instrument id with the commodity data shown in one table row; the commodity can be
 * replaced later through setCommodity.
 */
package au.com.bravitro.trademax.client.widget.morningstar.commodities;

import au.com.bravitro.trademax.client.marketdata.data.MSCommodity;

public class MSCommoditiesRow {

    private final String instrumentId;
    /**
     * May be null; the table's numeric and date columns check for this before reading it.
     */
    private MSCommodity commodity;

    public MSCommoditiesRow(String instrumentId, MSCommodity commodity) {
        this.instrumentId = instrumentId;
        this.commodity = commodity;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public MSCommodity getCommodity() {
        return commodity;
    }

    public void setCommodity(MSCommodity commodity) {
        this.commodity = commodity;
    }
}
