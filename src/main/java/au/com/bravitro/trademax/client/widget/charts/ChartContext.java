/*
 * Holds the mutable state of one chart: the security, period, resolution, style, indicators,
 * free-hand lines and zoom range. The indicator and lower-chart lists can change only through the
 * add and remove methods, because their getters return read-only views. The free-hand list, by
 * contrast, is returned live and can be replaced outright.
 */
package au.com.bravitro.trademax.client.widget.charts;

import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.domain.types.ChartResolutionTypeProxy;
import au.com.bravitro.trademax.client.widget.charts.indicators.IndicatorData;
import au.com.bravitro.trademax.client.widget.charts.indicators.LowerChartData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ChartContext {

	private String securityCode;
	/**
	 * Defaults are a 3m interval at DAY resolution, drawn as a LINE chart with the volume chart
	 * shown.
	 */
	private ChartInterval chartInterval = ChartInterval._3m;
	private ChartResolutionTypeProxy chartResolution = ChartResolutionTypeProxy.DAY;
	private Date from;
	private Date to;
	private ChartStyle currentChartStyle = ChartStyle.LINE;
	private boolean inComparisonMode;
	/**
	 * Stored by reference: the setter keeps the caller's list, not a copy.
	 */
	private List<? extends ChartingDataItemProxy> mainChartData;
	private boolean pricesAreOnlyClosingPrices;

	/**
	 * These lists allow duplicates. add does not check contains, and remove drops only the first
	 * equal entry, so an indicator added twice needs two removes.
	 */
	private List<IndicatorData> upperIndicators = new ArrayList<>();
	private List<LowerChartData> lowerCharts = new ArrayList<>();


	/**
	 * Each inner list holds the date and number points of one free-hand series.
	 */
	private List<List<LineDrawHandler.DataPoint<Date, Number>>> freeHandSerieses = new ArrayList<>();

	/**
	 * Both ends are null until set, and nothing here keeps the start before the end.
	 */
	private Date zoomInStart;
	private Date zoomInEnd;

	private boolean volumeChartVisible = true;

	public String getSecurityCode() {
		return securityCode;
	}

	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	public Date getFrom() {
		return from;
	}

	public void setFrom(Date from) {
		this.from = from;
	}

	public ChartInterval getChartInterval() {
		return chartInterval;
	}

	public void setChartInterval(ChartInterval chartInterval) {
		this.chartInterval = chartInterval;
	}

	public ChartResolutionTypeProxy getChartResolution() {
		return chartResolution;
	}

	public void setChartResolution(ChartResolutionTypeProxy chartResolution) {
		this.chartResolution = chartResolution;
	}

	public Date getTo() {
		return to;
	}

	public void setTo(Date to) {
		this.to = to;
	}

	public ChartStyle getCurrentChartStyle() {
		return currentChartStyle;
	}

	public void setCurrentChartStyle(ChartStyle currentChartStyle) {
		this.currentChartStyle = currentChartStyle;
	}

	public List<? extends ChartingDataItemProxy> getMainChartData() {
		return mainChartData;
	}

	public void setMainChartData(List<? extends ChartingDataItemProxy> mainChartData) {
		this.mainChartData = mainChartData;
	}

	public boolean containsUpperIndicator(IndicatorData indicatorData) {
		return upperIndicators.contains(indicatorData);
	}

	public void addUpperIndicator(IndicatorData upperIndicatorData) {
		upperIndicators.add(upperIndicatorData);
	}

	public void removeUpperIndicator(IndicatorData upperIndicatorData) {
		upperIndicators.remove(upperIndicatorData);
	}

	public Collection<IndicatorData> getUpperIndicators() {
		// A read-only view over the live list, so later adds and removes show through it.
		return Collections.unmodifiableList(upperIndicators);
	}

	public boolean containsLowerChart(LowerChartData lowerChartIndicator) {
		return lowerCharts.contains(lowerChartIndicator);
	}

	public void addLowerChart(LowerChartData lowerChartIndicator) {
		lowerCharts.add(lowerChartIndicator);
	}

	public void removeLowerChart(LowerChartData lowerChartIndicator) {
		lowerCharts.remove(lowerChartIndicator);
	}

	public List<LowerChartData> getLowerCharts() {
		return Collections.unmodifiableList(lowerCharts);
	}

	public boolean isInComparisonMode() {
		return inComparisonMode;
	}

	public void setInComparisonMode(boolean inComparisonMode) {
		this.inComparisonMode = inComparisonMode;
	}

	public boolean isPricesAreOnlyClosingPrices() {
		return pricesAreOnlyClosingPrices;
	}

	public void setPricesAreOnlyClosingPrices(boolean pricesAreOnlyClosingPrices) {
		this.pricesAreOnlyClosingPrices = pricesAreOnlyClosingPrices;
	}

	public List<List<LineDrawHandler.DataPoint<Date, Number>>> getFreeHandSerieses() {
		// Returns the live list, so callers can add series to it directly.
		return freeHandSerieses;
	}

	public void setFreeHandSerieses(List<List<LineDrawHandler.DataPoint<Date, Number>>> freeHandSerieses) {
		this.freeHandSerieses = freeHandSerieses;
	}

	public Date getZoomInStart() {
		return zoomInStart;
	}

	public void setZoomInStart(Date zoomInStart) {
		this.zoomInStart = zoomInStart;
	}

	public Date getZoomInEnd() {
		return zoomInEnd;
	}

	public void setZoomInEnd(Date zoomInEnd) {
		this.zoomInEnd = zoomInEnd;
	}

	public boolean isVolumeChartVisible() {
		return volumeChartVisible;
	}

	public void setVolumeChartVisible(boolean volumeChartVisible) {
		this.volumeChartVisible = volumeChartVisible;
	}

}
