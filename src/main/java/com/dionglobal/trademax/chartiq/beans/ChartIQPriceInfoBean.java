/*
 * Collects an instrument's current prices through setters alone, with no getters, so the values
 * leave this class when the ChartIQ bridge serializes it with Gson, which reads the fields by
 * reflection.
 */
package com.dionglobal.trademax.chartiq.beans;

import java.math.BigDecimal;

/**
 * The current prices of an instrument, shown beside the chart.
 */
public class ChartIQPriceInfoBean {
	/**
	 * Gson writes each field under its own name as the JSON key, so renaming a field changes what
	 * the page receives.
	 */
	private String instrumentCodeId;
	private BigDecimal last;
	private BigDecimal open;
	private BigDecimal high;
	private BigDecimal low;
	private BigDecimal close;
	private BigDecimal change;
	private BigDecimal percentageChange;

	public void setInstrumentCodeId(String instrumentCodeId) {
		this.instrumentCodeId = instrumentCodeId;
	}

	public void setLast(BigDecimal last) {
		this.last = last;
	}

	public void setOpen(BigDecimal open) {
		this.open = open;
	}

	public void setHigh(BigDecimal high) {
		this.high = high;
	}

	public void setLow(BigDecimal low) {
		this.low = low;
	}

	public void setClose(BigDecimal close) {
		this.close = close;
	}

	public void setChange(BigDecimal change) {
		this.change = change;
	}

	public void setPercentageChange(BigDecimal percentageChange) {
		this.percentageChange = percentageChange;
	}
}
