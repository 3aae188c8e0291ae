/*
 * Configures a single-series lower-chart indicator whose settings are kept as strings in a map
 * property. The same map feeds the default values, a parameter dialog that edits them, a request
 * to the charting context that parses them, a chart title built from them, and a hover label for
 * each data point. The keys fastPeriod, slowPeriod, maType and usePercentage are looked up by
 * literal name in getDefaultParams, retrieveRequest, getTitleText and editParameters, so renaming
 * one means changing all four.
 */
package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.domain.types.MovingAverageTypeProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;
import au.com.bravitro.trademax.client.widget.charts.HighlightExtraData;
import au.com.bravitro.trademax.client.widget.charts.SimpleHighlightExtraData;

import com.google.inject.Provider;

import java.util.Date;
import java.util.List;

import javafx.beans.property.MapProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.collections.FXCollections;

public class PPOIndicator extends AbstractSingleSeriesIndicator implements LowerChartIndicator {
	
	public PPOIndicator(IndicatorParameterDialogFactory parameterDialogFactory, Provider<ChartingContext> chartingContextProvider) {
		super(parameterDialogFactory, chartingContextProvider);
	}

	@Override
	public ChartIndicatorType getIndicatorType() {
		return ChartIndicatorType.PPO;
	}

	@Override
	public String getMenuText() {
		return "Price Oscillator %";
	}

	@Override
	public final MapProperty<String, String> getDefaultParams() {
		MapProperty<String, String> defaults = new SimpleMapProperty<>(FXCollections.<String, String>observableHashMap());
		defaults.put("fastPeriod", "12");
		defaults.put("slowPeriod", "26");
		defaults.put("maType", MovingAverageTypeProxy.SMA.name());
		defaults.put("usePercentage", "true");
		return defaults;
	}

	@Override
	protected Request<List<ChartingDataItemProxy>> retrieveRequest(final String securityCode, final Date from, final Date to, final MapProperty<String, String> params) {
		// Integer.parseInt throws NumberFormatException on a missing or non-numeric value, and
		// MovingAverageTypeProxy.valueOf rejects any name that is not one of its constants, so the
		// map must hold valid text before a request is built. Boolean.parseBoolean, by contrast,
		// never throws: it yields false for anything other than "true" in any letter case,
		// including null.
		final Integer fastPeriod = Integer.parseInt(params.get("fastPeriod"));
		final Integer slowPeriod = Integer.parseInt(params.get("slowPeriod"));
		MovingAverageTypeProxy maType = MovingAverageTypeProxy.valueOf(params.get("maType"));
		final boolean usePercentage = Boolean.parseBoolean(params.get("usePercentage"));
		return getChartingContext().getPPO(securityCode, from, to, fastPeriod, slowPeriod, maType, usePercentage);
	}

	@Override
	protected String getTitleText(MapProperty<String, String> params) {
		final Integer fastPeriod = Integer.parseInt(params.get("fastPeriod"));
		final Integer slowPeriod = Integer.parseInt(params.get("slowPeriod"));
		MovingAverageTypeProxy maType = MovingAverageTypeProxy.valueOf(params.get("maType"));
		final boolean usePercentage = Boolean.parseBoolean(params.get("usePercentage"));
		// With the defaults from getDefaultParams this produces "PPO (12, 26, SMA, true)".
		return String.format("PPO (%d, %d, %s, %b)", fastPeriod, slowPeriod, maType.name(), usePercentage);
	}

	@Override
	protected void editParameters(MapProperty<String, String> params) {
		getParameterDialogFactory()
			.createDialog("CCI", params)
			.addEditableParameter("Fast Period", "fastPeriod")
			.addEditableParameter("Slow Period", "slowPeriod")
			.addEditableParameter("MA Type", "maType", MovingAverageTypeProxy.values())
			.addEditableParameterFlag("Use Percentage", "usePercentage")
			.show();
	}

	@Override
	protected HighlightExtraData createHighlightExtraData(final ChartingDataItemProxy dataItemProxy, final String styleClass, int seriesIndex) {
		// The hover label starts with the menu text, so it reads "Price Oscillator %: " followed
		// by the point's value run through the shared formatter. The seriesIndex argument is
		// ignored.
		return new SimpleHighlightExtraData(new StringBuilder(getMenuText()).append(": ").append(HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get())).toString(), styleClass);
	}

	@Override
	public AxisConfiguration getYAxisConfiguration() {
		return null;
	}

	@Override
	public BarrierLineConfig getBarrierLineConfiguration() {
		return null;
	}
}
