/*
 * Defines the Chaikin Oscillator indicator, a single series on a lower chart that the charting
 * context computes from two periods and a moving average type. The defaults are 3 for period1, 10
 * for period2 and EMA for maType, all stored as strings in the parameter map. The request, the
 * title and the three-field dialog all read those same three keys, so renaming one key means
 * changing every method here. No barrier lines or axis configuration are supplied.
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

public class ChaikinOscillatorIndicator extends AbstractSingleSeriesIndicator
    implements LowerChartIndicator {

  public ChaikinOscillatorIndicator(
      final IndicatorParameterDialogFactory parameterDialogFactory,
          final Provider<ChartingContext> chartingContextProvider) {
    super(parameterDialogFactory, chartingContextProvider);
  }

  @Override
  public ChartIndicatorType getIndicatorType() {
    return ChartIndicatorType.CHAIKIN_OSCILLATOR;
  }

  @Override
  public String getMenuText() {
    return "Chaikin Oscillator";
  }

  @Override
  public final MapProperty<String, String> getDefaultParams() {
    MapProperty<String, String> defaults =
            new SimpleMapProperty<>(FXCollections.observableHashMap());
    // The dialog labels period1 as the fast moving average period and period2 as the slow one.
    defaults.put("period1", "3");
    defaults.put("period2", "10");
    // Stored by enum name so that valueOf in retrieveRequest and getTitleText can turn it back
    // into the constant.
    defaults.put("maType", MovingAverageTypeProxy.EMA.name());
    return defaults;
  }

  @Override
  protected Request<List<ChartingDataItemProxy>> retrieveRequest(
          final String securityCode, final Date from, final Date to,
          final MapProperty<String, String> params) {
    Integer period1 = Integer.parseInt(params.get("period1"));
    Integer period2 = Integer.parseInt(params.get("period2"));
    // Bad periods throw NumberFormatException first. After that, a missing maType makes valueOf
    // throw NullPointerException, and an unknown name throws IllegalArgumentException.
    MovingAverageTypeProxy maType = MovingAverageTypeProxy.valueOf(params.get("maType"));
    return getChartingContext().readChaikinOscillator(securityCode, from, to, period1, period2, maType);
  }

  @Override
  protected String getTitleText(final MapProperty<String, String> params) {
    Integer period1 = Integer.parseInt(params.get("period1"));
    Integer period2 = Integer.parseInt(params.get("period2"));
    MovingAverageTypeProxy maType = MovingAverageTypeProxy.valueOf(params.get("maType"));
    // With the defaults, and with the enum's default toString, the title reads "Chaikin Oscillator
    // (3,10,EMA)".
    return String.format("Chaikin Oscillator (%d,%d,%s)", period1, period2, maType);
  }

  @Override
  protected void editParameters(final MapProperty<String, String> params) {
    getParameterDialogFactory()
            .createDialog("Chaikin Oscillator:", params)
            .addEditableParameter("Fast MA period", "period1")
            .addEditableParameter("Slow MA period", "period2")
            .addEditableParameter("MA Type", "maType", MovingAverageTypeProxy.values())
            .show();
  }

  @Override
  protected HighlightExtraData createHighlightExtraData(final ChartingDataItemProxy dataItemProxy,
                                                        final String styleClass, final int seriesIndex) {
    return new SimpleHighlightExtraData(
            getMenuText() + ": " + HIGHLIGHTED_VALUE_FORMATTER.format(dataItemProxy.valueProperty().get()),
            styleClass);
  }

  @Override
  public BarrierLineConfig getBarrierLineConfiguration() {
    return null;
  }

  @Override
  public AxisConfiguration getYAxisConfiguration() {
    return null;
  }
}
