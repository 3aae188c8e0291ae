/*
 * Configures a two-series lower-chart indicator whose settings are strings in a map property keyed
 * kPeriod, dPeriod, kSmoothing and maType. These keys are seeded by getDefaultParams and edited by
 * the dialog. They are then parsed into a request to the charting context, which returns one list
 * of points per series, and parsed again for the chart title. Hover labels, a fixed y-axis
 * configuration and barrier lines at 20 and 80 complete the indicator.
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

public class SlowStochasticsIndicator extends AbstractMultiSeriesIndicator implements LowerChartIndicator {
	
	public SlowStochasticsIndicator(IndicatorParameterDialogFactory parameterDialogFactory, Provider<ChartingContext> chartingContextProvider) {
		super(parameterDialogFactory, chartingContextProvider);
	}

	@Override
	public ChartIndicatorType getIndicatorType() {
		return ChartIndicatorType.SLOW_STOCHASTICS;
	}

	@Override
	public String getMenuText() {
		return "Slow Stochastics";
	}

	@Override
	public final MapProperty<String, String> getDefaultParams() {
		// A new map is built on each call, so the defaults stay independent of any map a chart
		// later edits.
		MapProperty<String, String> defaults = new SimpleMapProperty<>(FXCollections.<String, String>observableHashMap());
		defaults.put("kPeriod", "14");
		defaults.put("dPeriod", "14");
		defaults.put("kSmoothing", "3");
		defaults.put("maType", MovingAverageTypeProxy.SMA.name());
		return defaults;
	}
	
	@Override
	public int getNumberOfSerieses() {
		// There are two series: createHighlightExtraData labels index 0 as %K and index 1 as %D.
		return 2;
	}

	@Override
	protected Request<List<List<ChartingDataItemProxy>>> retrieveRequest(String securityCode, Date from, Date to, MapProperty<String, String> params) {
		// Each parse throws on a missing or malformed value: NumberFormatException for the
		// integers, or an exception from valueOf for an unknown maType name. The map must
		// therefore be filled, for example from getDefaultParams, before a request is made.
		final Integer kPeriod = Integer.parseInt(params.get("kPeriod"));
		final Integer kSmoothing = Integer.parseInt(params.get("kSmoothing"));
		final Integer dPeriod = Integer.parseInt(params.get("dPeriod"));
		MovingAverageTypeProxy maType = MovingAverageTypeProxy.valueOf(params.get("maType"));
		// Arguments go to the context in the order kPeriod, kSmoothing, dPeriod, which differs
		// from the order the title below uses.
		return getChartingContext().readSlowStochastics(securityCode, from, to, kPeriod, kSmoothing, dPeriod, maType);
	}

	@Override
	protected String getTitleText(MapProperty<String, String> params) {
		final Integer kPeriod = Integer.parseInt(params.get("kPeriod"));
		final Integer kSmoothing = Integer.parseInt(params.get("kSmoothing"));
		final Integer dPeriod = Integer.parseInt(params.get("dPeriod"));
		MovingAverageTypeProxy maType = MovingAverageTypeProxy.valueOf(params.get("maType"));
		// The title lists kPeriod, dPeriod, then kSmoothing, so kPeriod 5, kSmoothing 3 and
		// dPeriod 4 give "Slow Stochastics (5,4,3,...)". maType is formatted through its toString.
		return String.format("Slow Stochastics (%d,%d,%d,%s)", kPeriod, dPeriod, kSmoothing, maType);
	}

	@Override
	protected void editParameters(MapProperty<String, String> params) {
		getParameterDialogFactory()
			.createDialog("Slow Stochastics", params)
			.addEditableParameter("%K Periods", "kPeriod")
			.addEditableParameter("%D Periods", "dPeriod")
			.addEditableParameter("Smoothing", "kSmoothing")
			.addEditableParameter("MA Type", "maType", MovingAverageTypeProxy.values())
			.show();
	}

	@Override
	protected HighlightExtraData createHighlightExtraData(ChartingDataItemProxy dataItemProxy, String styleClass, int seriesIndex) {
		// Any index other than 0 falls through to the %D label.
		if (seriesIndex == 0) {
			return new SimpleHighlightExtraData(new StringBuilder("%K: ").append(HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get())).toString(), styleClass);
		}
		return new SimpleHighlightExtraData(new StringBuilder("%D: ").append(HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get())).toString(), styleClass);
	}

	@Override
	public AxisConfiguration getYAxisConfiguration() {
		return new AxisConfiguration(0d, 101d, 25d);
	}

	@Override
	public BarrierLineConfig getBarrierLineConfiguration() {
		return new BarrierLineConfig(20d, 80d);
	}
}
