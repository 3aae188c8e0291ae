/*
 * Mutable record of one contract note, held as plain fields with getters and setters. Text values
 * such as buySell, contractDate and status are kept exactly as set, with no parsing or validation.
 * Every amount is a BigDecimal that starts as null. No equals, hashCode or toString is overridden,
 * so instances compare by identity.
 */
package au.com.bravitro.trademax.client.widget.account;

import java.math.BigDecimal;

public class ContractNote {

	private String contractNoteNumber;

	/**
	 * Stored as given; no set of allowed values is enforced.
	 */
	private String buySell;

	private String securityCode;

	private String securityDescription;

	private String companyName;

	/**
	 * Held as text, so ordering or comparing dates needs parsing elsewhere.
	 */
	private String contractDate;

	/**
	 * Units and consideration are independent values; nothing here computes one from the other or
	 * from the fees below.
	 */
	private BigDecimal units;

	private BigDecimal consideration;

	private String status;

	/**
	 * The fee, duty, tax, discount and charge amounts are stored separately. The class keeps no
	 * total and checks neither sign nor scale, so any sum is left to the caller.
	 */
	private BigDecimal brokerage;

	private BigDecimal orderFee;

	private BigDecimal stampDuty;

	private BigDecimal totalTax;

	private BigDecimal brokerageDiscount;

	private BigDecimal applicationFee;

	private BigDecimal miscCharges;

	public String getContractNoteNumber() {
		return contractNoteNumber;
	}

	public void setContractNoteNumber(String contractNoteNumber) {
		this.contractNoteNumber = contractNoteNumber;
	}

	public String getBuySell() {
		return buySell;
	}

	public void setBuySell(String buySell) {
		this.buySell = buySell;
	}

	public String getSecurityCode() {
		return securityCode;
	}

	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	public String getSecurityDescription() {
		return securityDescription;
	}

	public void setSecurityDescription(String securityDescription) {
		this.securityDescription = securityDescription;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getContractDate() {
		return contractDate;
	}

	public void setContractDate(String contractDate) {
		this.contractDate = contractDate;
	}

	public BigDecimal getUnits() {
		return units;
	}

	public void setUnits(BigDecimal units) {
		this.units = units;
	}

	public BigDecimal getConsideration() {
		return consideration;
	}

	public void setConsideration(BigDecimal consideration) {
		this.consideration = consideration;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public BigDecimal getBrokerage() {
		return brokerage;
	}

	public void setBrokerage(BigDecimal brokerage) {
		this.brokerage = brokerage;
	}

	public BigDecimal getOrderFee() {
		return orderFee;
	}

	public void setOrderFee(BigDecimal orderFee) {
		this.orderFee = orderFee;
	}

	public BigDecimal getStampDuty() {
		return stampDuty;
	}

	public void setStampDuty(BigDecimal stampDuty) {
		this.stampDuty = stampDuty;
	}

	public BigDecimal getTotalTax() {
		return totalTax;
	}

	public void setTotalTax(BigDecimal totalTax) {
		this.totalTax = totalTax;
	}

	public BigDecimal getBrokerageDiscount() {
		return brokerageDiscount;
	}

	public void setBrokerageDiscount(BigDecimal brokerageDiscount) {
		this.brokerageDiscount = brokerageDiscount;
	}

	public BigDecimal getApplicationFee() {
		return applicationFee;
	}

	public void setApplicationFee(BigDecimal applicationFee) {
		this.applicationFee = applicationFee;
	}

	public BigDecimal getMiscCharges() {
		return miscCharges;
	}

	public void setMiscCharges(BigDecimal miscCharges) {
		this.miscCharges = miscCharges;
	}
}
