package com.dionglobal.trademax.chartiq.beans;

import java.math.BigDecimal;

/**
 * One bar of a chart: its date (formatted for the page) and its prices and volume.
 */
public class ChartIQPriceDataBean {
	private final String date;
	private final BigDecimal open;
	private final BigDecimal high;
	private final BigDecimal low;
	private final BigDecimal close;
	private final BigDecimal volume;

	public ChartIQPriceDataBean(String date, BigDecimal open, BigDecimal high, BigDecimal low, BigDecimal close, BigDecimal volume) {
		this.date = date;
		this.open = open;
		this.high = high;
		this.low = low;
		this.close = close;
		this.volume = volume;
	}
}
