/*
 * Draws contract note statistics on four charts. Two line charts hold one point per monthly entry,
 * one for contract count and one for brokerage. Two bar charts compare the LY, YTD and MTD totals.
 * The constructor injects the charts and then sets abbreviated y-axis labels. setStatistics
 * rebuilds every series from the proxy on each call, reading values once, so the charts do not
 * follow later proxy changes.
 */
package au.com.bravitro.trademax.client.widget.pims.crm.statistics;

import au.com.bravitro.trademax.client.domain.pims.PimsCnoteStatisticProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsCnoteStatisticsProxy;
import au.com.bravitro.trademax.client.support.format.AbbreviatedCurrencyStringConverter;
import au.com.bravitro.trademax.client.support.format.AbbreviatedNumberStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import java.text.SimpleDateFormat;
import java.util.List;

import javafx.beans.property.ReadOnlyProperty;
import javafx.fxml.FXML;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.StackPane;

public class PimsStatisticsChartsWidget extends StackPane {
   
   @FXML
   private BarChart<String,Number> numberOfCnotesTotalsChart;
   
   @FXML
   private BarChart<String, Number> cnoteBrokerageTotalsChart;
   
   @FXML
   private LineChart<String,Number> numberOfCnotesChart;
   
   @FXML
   private LineChart<String,Number> cnoteBrokerageChart;
   
   public PimsStatisticsChartsWidget() {
      FXBinder.bindRootUi(this);
      configureTickFormatters();
   }
   
   /**
    * Needs the injected charts, so it runs after the binder call. Each y-axis must be a ValueAxis
    * such as NumberAxis, or the raw casts throw ClassCastException. Count charts get the number
    * converter and brokerage charts the currency converter.
    */
   private void configureTickFormatters() {
      ((ValueAxis)numberOfCnotesChart.getYAxis()).setTickLabelFormatter(new AbbreviatedNumberStringConverter());
      ((ValueAxis)cnoteBrokerageChart.getYAxis()).setTickLabelFormatter(new AbbreviatedCurrencyStringConverter());
      ((ValueAxis)numberOfCnotesTotalsChart.getYAxis()).setTickLabelFormatter(new AbbreviatedNumberStringConverter());
      ((ValueAxis)cnoteBrokerageTotalsChart.getYAxis()).setTickLabelFormatter(new AbbreviatedCurrencyStringConverter());
   }

   /**
    * Clearing all four charts first makes each call replace the previous data instead of adding
    * series beside it. A null argument leaves all charts empty.
    */
   public void setStatistics(final PimsCnoteStatisticsProxy statistics) {
      numberOfCnotesChart.getData().clear();
      cnoteBrokerageChart.getData().clear();
      numberOfCnotesTotalsChart.getData().clear();
      cnoteBrokerageTotalsChart.getData().clear();
      if (statistics != null) {
         final LineChart.Series<String, Number> numberOfCnotesSeries = new LineChart.Series<>();
         final LineChart.Series<String, Number> cnoteBrokerageSeries = new LineChart.Series<>();
         // Month labels use the pattern MMM yy, a short month name in the default locale plus a
         // two-digit year. They become x-axis categories in list order.
         final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM yy");
         // The monthly list must not be null. An empty list yields line series with no points.
         List<PimsCnoteStatisticProxy> yearToDateMonthly =statistics.yearToDateMonthlyProperty().getValue();
         for (PimsCnoteStatisticProxy statistic : yearToDateMonthly) {
            final String category = simpleDateFormat.format(statistic.monthProperty().getValue());
            numberOfCnotesSeries.getData().add(createData(category,
                  statistic.numberOfContractsProperty()));
            cnoteBrokerageSeries.getData().add(createData(category,
                  statistic.totalBrokerageProperty()));
         }
         numberOfCnotesChart.getData().add(numberOfCnotesSeries);
         cnoteBrokerageChart.getData().add(cnoteBrokerageSeries);
         // Each bar series gets exactly three categories, added in the fixed order LY, YTD, MTD.
         final BarChart.Series<String, Number> numCnotesTotalSeries = new BarChart.Series<>();
         final BarChart.Series<String, Number> brokerageTotalSeries = new BarChart.Series<>();
         // The three totals are read without null checks, so a non-null statistics proxy must
         // carry all of them.
         final PimsCnoteStatisticProxy lastYear = statistics.lastYearTotalProperty().getValue();
         numCnotesTotalSeries.getData().add(createData("LY", lastYear.numberOfContractsProperty()));
         brokerageTotalSeries.getData().add(createData("LY", lastYear.totalBrokerageProperty()));
         final PimsCnoteStatisticProxy yearToDate = statistics.yearToDateTotalProperty().getValue();
         numCnotesTotalSeries.getData().add(createData("YTD", yearToDate.numberOfContractsProperty()));
         brokerageTotalSeries.getData().add(createData("YTD", yearToDate.totalBrokerageProperty()));
         final PimsCnoteStatisticProxy monthToDate = statistics.monthToDateTotalProperty().getValue();
         numCnotesTotalSeries.getData().add(createData("MTD", monthToDate.numberOfContractsProperty()));
         brokerageTotalSeries.getData().add(createData("MTD", monthToDate.totalBrokerageProperty()));
         numberOfCnotesTotalsChart.getData().add(numCnotesTotalSeries);
         cnoteBrokerageTotalsChart.getData().add(brokerageTotalSeries);
      }
   }
   
   /**
    * Takes the property's value at call time as the y value. The empty StackPane is set as the
    * point's node, so the chart uses it instead of making its own.
    */
   private static XYChart.Data<String, Number> createData(String category, ReadOnlyProperty<? extends Number> valueProperty) {
      final XYChart.Data<String, Number> data = new XYChart.Data<>();
      data.setXValue(category);
      data.setYValue(valueProperty.getValue());
      data.setNode(new StackPane());
      return data;
   }
}
