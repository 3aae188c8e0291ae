/*
 * Mutable record of one security position: unit counts, cost figures, market figures and
 * descriptive text. Values are stored exactly as set and the class derives nothing. totalCost,
 * averageCost and totalUnits, or marketValue and marketPrice, therefore agree only if whoever
 * fills them keeps them consistent. toString gives a readable dump of most fields.
 */
package au.com.bravitro.trademax.client.widget.account;

import java.math.BigDecimal;

public class Holding {

	private String securityCode;

	private BigDecimal totalUnits;

	private BigDecimal averageCost;

	private BigDecimal totalCost;

	private String companyName;

	private String securityDescription;

	private BigDecimal profitLoss;

	private BigDecimal marketValue;

	private BigDecimal marketChange;

	/**
	 * No scaling is applied here; the value is returned exactly as stored.
	 */
	private BigDecimal marketChangePercentage;

	/**
	 * Kept apart from totalUnits; the class does not check it against totalUnits.
	 */
	private BigDecimal availableUnits;

	private BigDecimal yield;

	private BigDecimal marketPrice;

	/**
	 * A primitive, so it reads false until setSponsored is called, unlike the other fields, which
	 * start as null.
	 */
	private boolean sponsored;

	private String sector;

	
	public BigDecimal getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(BigDecimal marketPrice) {
		this.marketPrice = marketPrice;
	}

	public String getSecurityCode() {
		return securityCode;
	}

	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	public BigDecimal getTotalUnits() {
		return totalUnits;
	}

	public void setTotalUnits(BigDecimal totalUnits) {
		this.totalUnits = totalUnits;
	}

	public BigDecimal getAverageCost() {
		return averageCost;
	}

	public void setAverageCost(BigDecimal averageCost) {
		this.averageCost = averageCost;
	}

	public BigDecimal getTotalCost() {
		return totalCost;
	}

	public void setTotalCost(BigDecimal totalCost) {
		this.totalCost = totalCost;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getSecurityDescription() {
		return securityDescription;
	}

	public void setSecurityDescription(String securityDescription) {
		this.securityDescription = securityDescription;
	}

	public BigDecimal getProfitLoss() {
		return profitLoss;
	}

	public void setProfitLoss(BigDecimal profitLoss) {
		this.profitLoss = profitLoss;
	}

	public BigDecimal getMarketValue() {
		return marketValue;
	}

	public void setMarketValue(BigDecimal marketValue) {
		this.marketValue = marketValue;
	}

	public BigDecimal getAvailableUnits() {
		return availableUnits;
	}

	public void setAvailableUnits(BigDecimal availableUnits) {
		this.availableUnits = availableUnits;
	}

	public BigDecimal getYield() {
		return yield;
	}

	public void setYield(BigDecimal yield) {
		this.yield = yield;
	}

	public boolean isSponsored() {
		return sponsored;
	}

	public void setSponsored(boolean sponsored) {
		this.sponsored = sponsored;
	}

	public String getSector() {
		return sector;
	}

	public void setSector(String sector) {
		this.sector = sector;
	}

	public BigDecimal getMarketChange() {
		return marketChange;
	}

	public void setMarketChange(BigDecimal marketChange) {
		this.marketChange = marketChange;
	}

	public BigDecimal getMarketChangePercentage() {
		return marketChangePercentage;
	}

	public void setMarketChangePercentage(BigDecimal marketChangePercentage) {
		this.marketChangePercentage = marketChangePercentage;
	}

	/**
	 * Prints fields in declaration order with strings in single quotes. For example, securityCode
	 * ABC and 100 units give Holding{securityCode='ABC', totalUnits=100, ...}, and a null string
	 * prints as 'null'. marketChange, marketChangePercentage and marketPrice are not included.
	 */
	@Override
	public String toString() {
		return "Holding{" +
				"securityCode='" + securityCode + '\'' +
				", totalUnits=" + totalUnits +
				", averageCost=" + averageCost +
				", totalCost=" + totalCost +
				", companyName='" + companyName + '\'' +
				", securityDescription='" + securityDescription + '\'' +
				", profitLoss=" + profitLoss +
				", marketValue=" + marketValue +
				", availableUnits=" + availableUnits +
				", yield=" + yield +
				", sponsored=" + sponsored +
				", sector='" + sector + '\'' +
				'}';
	}
}
