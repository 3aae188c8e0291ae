package com.dionglobal.trademax.chartiq.beans;

/**
 * What the ChartIQ page opens with: the instrument (code and market, e.g. "BHP.ASX") and the
 * layout saved with the widget, as JSON.
 */
public class ChartIQInitializationParameters {
	private final String instrumentCodeId;
	private final String chartLayout;

	public ChartIQInitializationParameters(String instrumentCodeId, String chartLayout) {
		this.instrumentCodeId = instrumentCodeId;
		this.chartLayout = chartLayout;
	}
}
