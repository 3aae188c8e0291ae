/*
 * Immutable record of one instrument's starting heat map state: id, security code, description,
 * total class issue, sector and industry group ids and names, last, closing and equilibrium
 * prices, and a news flag. HeatMapUpdateData carries only the id, the three prices and the news
 * flag. The descriptive and sector fields exist only here.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import java.math.BigDecimal;

public class HeatMapBaselineData {
    private final InstrumentId instrumentId;
    private final String securityCode;
    private final String instrumentDescription;
    /**
     * Held as a long, so values beyond the int range are kept.
     */
    private final long totalClassIssue;
    private final int sectorId;
    private final String sectorName;
    private final int industryGroupId;
    private final String industryGroupName;
    private final BigDecimal lastPrice;
    private final BigDecimal closingPrice;
    private final BigDecimal equilibriumPrice;
    private final boolean hasNews;

    /**
     * Stores each argument as given with no null or range checks, so the getters return exactly
     * what was passed.
     */
    public HeatMapBaselineData(InstrumentId instrumentId, String securityCode, String instrumentDescription, long totalClassIssue, int sectorId, String sectorName, int industryGroupId, String industryGroupName, BigDecimal lastPrice, BigDecimal closingPrice, BigDecimal equilibriumPrice, boolean hasNews) {
        this.instrumentId = instrumentId;
        this.securityCode = securityCode;
        this.instrumentDescription = instrumentDescription;
        this.totalClassIssue = totalClassIssue;
        this.sectorId = sectorId;
        this.sectorName = sectorName;
        this.industryGroupId = industryGroupId;
        this.industryGroupName = industryGroupName;
        this.lastPrice = lastPrice;
        this.closingPrice = closingPrice;
        this.equilibriumPrice = equilibriumPrice;
        this.hasNews = hasNews;
    }

    public InstrumentId getInstrumentId() {
        return instrumentId;
    }


    public String getSecurityCode() {
        return securityCode;
    }

    public String getInstrumentDescription() {
        return instrumentDescription;
    }

    public long getTotalClassIssue() {
        return totalClassIssue;
    }

    public int getSectorId() {
        return sectorId;
    }

    public String getSectorName() {
        return sectorName;
    }

    public int getIndustryGroupId() {
        return industryGroupId;
    }

    public String getIndustryGroupName() {
        return industryGroupName;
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

    /**
     * Boolean accessor named without a get prefix, matching HeatMapUpdateData.hasNews.
     */
    public boolean hasNews() {
        return hasNews;
    }

}
