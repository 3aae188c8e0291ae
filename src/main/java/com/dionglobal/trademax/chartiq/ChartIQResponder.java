package com.dionglobal.trademax.chartiq;

/**
 * Answers one request of the ChartIQ page. Any thread may answer; the answer reaches the page on
 * the JavaFX thread.
 */
public interface ChartIQResponder<T> {

	void sendResponse(T response);
}
