/*
 * Defines the Chaikin Volatility indicator, a single series on a lower chart that the charting
 * context computes from a moving average period, a second period named periodAgo and a moving
 * average type. The defaults are 3, 10 and EMA, held as strings in the parameter map. The request,
 * the title and the dialog each parse the same three keys, so they must stay in step with
 * getDefaultParams. No barrier lines or axis configuration are supplied.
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

public class ChaikinVolatilityIndicator extends AbstractSingleSeriesIndicator
    implements LowerChartIndicator {

  public ChaikinVolatilityIndicator(
      final IndicatorParameterDialogFactory parameterDialogFactory,
          final Provider<ChartingContext> chartingContextProvider) {
    super(parameterDialogFactory, chartingContextProvider);
  }

  @Override
  public ChartIndicatorType getIndicatorType() {
    return ChartIndicatorType.CHAIKIN_VOLATILITY;
  }

  @Override
  public String getMenuText() {
    return "Chaikin Volatility";
  }

  @Override
  public final MapProperty<String, String> getDefaultParams() {
    MapProperty<String, String> defaults =
            new SimpleMapProperty<>(FXCollections.observableHashMap());
    // period feeds the moving average, and periodAgo is passed beside it to
    // readChaikinsVolatility; both are kept as decimal strings so parseInt can read them back.
    defaults.put("period", "3");
    defaults.put("periodAgo", "10");
    // Stored by name so that valueOf can rebuild the constant in retrieveRequest and getTitleText.
    defaults.put("maType", MovingAverageTypeProxy.EMA.name());
    return defaults;
  }

  @Override
  protected Request<List<ChartingDataItemProxy>> retrieveRequest(
          final String securityCode, final Date from, final Date to,
          final MapProperty<String, String> params) {
    Integer period = Integer.parseInt(params.get("period"));
    Integer periodAgo = Integer.parseInt(params.get("periodAgo"));
    // Unparsable periods throw NumberFormatException. A missing maType throws NullPointerException
    // from valueOf, and an unknown name throws IllegalArgumentException, so no request is built.
    MovingAverageTypeProxy maType = MovingAverageTypeProxy.valueOf(params.get("maType"));
    return getChartingContext().readChaikinsVolatility(securityCode, from, to, period, periodAgo, maType);
  }

  @Override
  protected String getTitleText(final MapProperty<String, String> params) {
    Integer period = Integer.parseInt(params.get("period"));
    Integer periodAgo = Integer.parseInt(params.get("periodAgo"));
    MovingAverageTypeProxy maType = MovingAverageTypeProxy.valueOf(params.get("maType"));
    // The defaults give "Chaikin Volatility (3,10,EMA)" when the enum keeps its default toString.
    return String.format("Chaikin Volatility (%d,%d,%s)", period, periodAgo, maType);
  }

  @Override
  protected void editParameters(final MapProperty<String, String> params) {
    getParameterDialogFactory()
            .createDialog("Chaikin Volatility:", params)
            .addEditableParameter("MA Period", "period")
            .addEditableParameter("Period Ago", "periodAgo")
            .addEditableParameter("MA Type", "maType", MovingAverageTypeProxy.values())
            .show();
  }

  @Override
  protected HighlightExtraData createHighlightExtraData(final ChartingDataItemProxy dataItemProxy,
                                                        final String styleClass, final int seriesIndex) {
    // The label comes from getMenuText, so a value of 8 shows as "Chaikin Volatility: " followed
    // by the formatted 8.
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
