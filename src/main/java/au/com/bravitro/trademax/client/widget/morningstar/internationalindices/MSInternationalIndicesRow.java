/*
 * Pairs an instrument id, fixed once built, with the MSInternationalIndex a table row displays;
 * the index can be swapped through the setter without rebuilding the row.
 */
package au.com.bravitro.trademax.client.widget.morningstar.internationalindices;

import au.com.bravitro.trademax.client.marketdata.data.MSInternationalIndex;

public class MSInternationalIndicesRow {
    private final String instrumentId;
    /**
     * Not final, unlike the id, so setInternationalIndex can repoint the row; the price columns
     * allow for it being null.
     */
    private MSInternationalIndex internationalIndex;

    public MSInternationalIndicesRow(String instrumentId, MSInternationalIndex internationalIndex) {
        this.instrumentId = instrumentId;
        this.internationalIndex = internationalIndex;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public MSInternationalIndex getInternationalIndex() {
        return internationalIndex;
    }

    public void setInternationalIndex(MSInternationalIndex internationalIndex) {
        this.internationalIndex = internationalIndex;
    }
}
