/*
 * Shows monthly brokerage and consideration per adviser as two stacked line charts. Each
 * setStatistics call builds fresh charts and replaces the container's children. It first collects
 * the sorted union of months across all advisers. It then gives every adviser one point per month
 * in both charts, with zero where that adviser has no figure. Month labels come from a shared
 * formatter, so the category axis shows the formatted month text.
 */
package au.com.bravitro.trademax.client.widget.performance;

import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.pims.AdviserPerformanceStatisticsProxy;
import au.com.bravitro.trademax.client.domain.pims.PerformanceStatisticProxy;
import au.com.bravitro.trademax.client.support.format.AbbreviatedCurrencyStringConverter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.geometry.Side;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class PerformanceChartsWidget
    extends StackPane {

  /**
   * Points are keyed on the formatted text, so the x-axis categories are month and two-digit-year
   * strings in the order they are first added.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM yy");

  private final VBox chartContainer = new VBox();

  public PerformanceChartsWidget() {
    chartContainer.setMinWidth(300);
    getChildren().add(chartContainer);
    // Starting with an empty list shows the two titled, empty charts before any data arrives.
    setStatistics(Collections.<AdviserPerformanceStatisticsProxy>emptyList());
  }

  private LineChart<String, Number> createChart(String title) {
    final CategoryAxis xAxis = new CategoryAxis();
    xAxis.setSide(Side.BOTTOM);
    final NumberAxis yAxis = new NumberAxis();
    yAxis.setSide(Side.LEFT);
    yAxis.setTickLabelFormatter(new AbbreviatedCurrencyStringConverter());
    LineChart<String, Number> chart = new LineChart<>(xAxis, yAxis);
    chart.setTitle(title);
    // Animation is off, so a rebuild shows its data at once.
    chart.setAnimated(false);
    return chart;
  }

  public void setStatistics(List<AdviserPerformanceStatisticsProxy> statistics) {
    final LineChart<String,Number> brokerageLineChart = createChart("Brokerage");
    final LineChart<String,Number> considerationLineChart = createChart("Consideration");
    // Both charts get series with the same adviser names, so the brokerage legend covers the
    // consideration chart too.
    considerationLineChart.setLegendVisible(false);
    chartContainer.getChildren().setAll(brokerageLineChart, considerationLineChart);
    // A null list leaves the two charts empty instead of failing.
    if (statistics != null) {
      // Ensure months are sorted
      final List<Date> allMonths = getAllMonths(statistics);
      for (AdviserPerformanceStatisticsProxy adviserPerformanceStats : statistics) {
        final XYChart.Series<String, Number> considerationSeries = new XYChart.Series<>();
        final AdviserCodeIdProxy adviserCodeId = adviserPerformanceStats.getAdviserCodeId();
        considerationSeries.setName(adviserCodeId.getAdviserCode());
        final XYChart.Series<String, Number> brokerageSeries = new XYChart.Series<>();
        brokerageSeries.setName(adviserCodeId.getAdviserCode());
        final List<PerformanceStatisticProxy> adviserStatistics = adviserPerformanceStats.getStatistics();
        // Walking the shared month list keeps every series the same length and order. For example,
        // adviser A with Jan and Mar and adviser B with Feb give the months Jan, Feb, Mar, and A
        // gets zero for Feb.
        for (Date month : allMonths) {
          final PerformanceStatisticProxy performanceStatistic = statisticForMonth(month, adviserStatistics);
          BigDecimal brokerage = BigDecimal.ZERO;
          BigDecimal consideration = BigDecimal.ZERO;
          if (performanceStatistic != null) {
            consideration = performanceStatistic.getConsideration();
            brokerage = performanceStatistic.getBrokerage();
          }
          brokerageSeries.getData().add(createData(month, brokerage));
          considerationSeries.getData().add(createData(month, consideration));
        }
        brokerageLineChart.getData().add(brokerageSeries);
        considerationLineChart.getData().add(considerationSeries);
      }
    }
  }

  private List<Date> getAllMonths(List<AdviserPerformanceStatisticsProxy> statistics) {
    List<Date> allMonths = new ArrayList<>();
    for (AdviserPerformanceStatisticsProxy adviserPerformanceStats : statistics) {
      final List<PerformanceStatisticProxy> adviserStatistics = adviserPerformanceStats.getStatistics();
      for (PerformanceStatisticProxy performanceStatistic : adviserStatistics) {
        final Date month = performanceStatistic.getMonth();
        // contains uses Date.equals, so months match only on the exact same instant, and each
        // duplicate is kept once.
        if (!allMonths.contains(month)) {
          allMonths.add(month);
        }
      }
    }
    allMonths.sort(Comparator.naturalOrder());
    return allMonths;
  }

  /**
   * Linear search that returns the first statistic whose month equals the given date, or null when
   * the adviser has none for that month.
   */
  private PerformanceStatisticProxy statisticForMonth(Date month, List<PerformanceStatisticProxy> statistics) {
    for (PerformanceStatisticProxy statistic : statistics) {
      if (statistic.getMonth().equals(month)) {
        return statistic;
      }
    }
    return null;
  }

  private static XYChart.Data<String, Number> createData(Date month, BigDecimal value) {
    XYChart.Data<String, Number> series = new XYChart.Data<>();
    series.setXValue(DATE_FORMAT.format(month));
    series.setYValue(value);
    return series;
  }

}
