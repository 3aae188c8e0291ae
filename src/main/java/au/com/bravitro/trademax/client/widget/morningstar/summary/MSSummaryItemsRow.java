/*
 * Holds one summary table row: an instrument id fixed at construction and a replaceable
 * MSSummaryItem; a row built with a null id counts as a header.
 */
package au.com.bravitro.trademax.client.widget.morningstar.summary;

import au.com.bravitro.trademax.client.marketdata.data.MSSummaryItem;

public class MSSummaryItemsRow {
    private final String instrumentId;
    private MSSummaryItem summaryItem;

    public MSSummaryItemsRow(String instrumentId, MSSummaryItem summaryItem) {
        this.instrumentId = instrumentId;
        this.summaryItem = summaryItem;
    }

    /**
     * Header status depends only on the id being null, whatever summaryItem holds.
     */
    public boolean isHeader() {
        if (instrumentId == null)
            return true;
        return false;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public MSSummaryItem getSummaryItem() {
        return summaryItem;
    }

    public void setSummaryItem(MSSummaryItem summaryItem) {
        this.summaryItem = summaryItem;
    }
}
