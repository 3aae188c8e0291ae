/*
 * Immutable set of changing values for one instrument, keyed by InstrumentId: last, closing and
 * equilibrium prices plus the news flag. It shares these fields with HeatMapBaselineData but has
 * none of its descriptive or sector fields.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import java.math.BigDecimal;

public class HeatMapUpdateData {
    private final InstrumentId instrumentId;
    private final BigDecimal lastPrice;
    private final BigDecimal closingPrice;
    private final BigDecimal equilibriumPrice;
    private final boolean hasNews;

    /**
     * Stores each argument as given with no checks, so null prices pass straight through to the
     * getters.
     */
    public HeatMapUpdateData(InstrumentId instrumentId, BigDecimal lastPrice, BigDecimal closingPrice, BigDecimal equilibriumPrice, boolean hasNews) {
        this.instrumentId = instrumentId;
        this.lastPrice = lastPrice;
        this.closingPrice = closingPrice;
        this.equilibriumPrice = equilibriumPrice;
        this.hasNews = hasNews;
    }

    public InstrumentId getInstrumentId() {
        return instrumentId;
    }

    public BigDecimal getLastPrice() {
        return lastPrice;
    }

    public BigDecimal getClosingPrice() {
        return closingPrice;
    }

    public BigDecimal getEquilibriumPrice() {
        return equilibriumPrice;
    }

    public boolean hasNews() {
        return hasNews;
    }
}
