package com.dionglobal.trademax.chartiq.beans;

import java.util.Date;

/**
 * The page asks for the bars of an instrument between two dates, at an interval ("minute", "day",
 * "week", "month", ...).
 */
public class OhlcRequest {
	private String instrumentCodeId;
	private String interval;
	private Date startDate;
	private Date endDate;

	public String getInstrumentCodeId() {
		return instrumentCodeId;
	}

	public String getInterval() {
		return interval;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
