/*
 * Plots contract-note statistics for the selected account on four charts. Two line charts carry
 * one point per month of the year-to-date list, one for contract counts and one for brokerage. Two
 * bar charts compare the last-year, year-to-date and month-to-date totals. Each account selection
 * clears all four charts and fetches statistics through the GbstContext. The charts are redrawn
 * when a reply arrives whose request token is still current. Y-axis tick labels are configured
 * once in the constructor: abbreviated numbers on the count charts and abbreviated currency on the
 * brokerage charts.
 */
package au.com.bravitro.trademax.client.gbst.crm.statistics;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstContractNoteStatisticProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstContractNoteStatisticsProxy;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.support.format.AbbreviatedCurrencyStringConverter;
import au.com.bravitro.trademax.client.support.format.AbbreviatedNumberStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.text.SimpleDateFormat;
import java.util.List;

import javafx.beans.property.ReadOnlyProperty;
import javafx.fxml.FXML;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;
import javafx.util.StringConverter;

public class GbstStatisticsWidget extends GbstAccountWidget {

    @FXML private LineChart<String, Number> numberOfCnotesChart;

    @FXML private BarChart<String, Number> numberOfCnotesTotalsChart;

    @FXML private LineChart<String, Number> cnoteBrokerageChart;

    @FXML private BarChart<String, Number> cnoteBrokerageTotalsChart;

    @Inject
    protected GbstStatisticsWidget(@Named("GbstEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory, Provider<GbstContext> gbstContextProvider) {
        super(eventBus, requestTokenFactory, gbstContextProvider);
        setNode(FXBinder.createAndBindUi(this));
        // Must follow createAndBindUi, because the four charts are @FXML fields and their axes are
        // read here.
        configureTickFormatters();
    }

    /**
     * Each y axis is cast to ValueAxis to reach setTickLabelFormatter. The two count charts get
     * the number converter, and the two brokerage charts get the currency converter.
     */
    private void configureTickFormatters() {
        ((ValueAxis<Number>) numberOfCnotesChart.getYAxis()).setTickLabelFormatter((StringConverter) new AbbreviatedNumberStringConverter());
        ((ValueAxis<Number>) cnoteBrokerageChart.getYAxis()).setTickLabelFormatter((StringConverter) new AbbreviatedCurrencyStringConverter());
        ((ValueAxis<Number>) numberOfCnotesTotalsChart.getYAxis()).setTickLabelFormatter((StringConverter) new AbbreviatedNumberStringConverter());
        ((ValueAxis<Number>) cnoteBrokerageTotalsChart.getYAxis()).setTickLabelFormatter((StringConverter) new AbbreviatedCurrencyStringConverter());
    }

    @Override
    protected void onAccountSelected() {
        RequestToken token = token();
        AccountIdProxy accountId = getAccountId();
        // Clearing first leaves the charts empty while loading, and leaves them empty when no
        // account is selected.
        setStatistics(null);
        if (accountId != null) {
            context().getContractNoteStatistics(accountId).fire(new AbstractReceiver<GbstContractNoteStatisticsProxy>(getWidgetProgress(), getNode()) {
                @Override
                public void onSuccess(GbstContractNoteStatisticsProxy response) {
                    // A reply for an account that is no longer selected is dropped, so an old
                    // account's charts never replace the current ones.
                    if (token.isCurrent()) {
                        setStatistics(response);
                    }
                }
            });
        }
    }

    /**
     * All four charts are cleared before anything is added, so repeated calls replace series
     * instead of stacking them, and null simply leaves them empty. Otherwise each chart receives
     * exactly one series.
     */
    private void setStatistics(GbstContractNoteStatisticsProxy statistics) {
        numberOfCnotesChart.getData().clear();
        cnoteBrokerageChart.getData().clear();
        numberOfCnotesTotalsChart.getData().clear();
        cnoteBrokerageTotalsChart.getData().clear();
        if (statistics != null) {
            XYChart.Series<String, Number> numberOfCnotesSeries = new XYChart.Series<>();
            XYChart.Series<String, Number> cnoteBrokerageSeries = new XYChart.Series<>();
            // Category labels are the abbreviated month name followed by a two-digit year. The
            // same label is used for a month's point in both series, so the count and brokerage
            // line charts share their x categories in list order.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM yy");
            List<GbstContractNoteStatisticProxy> yearToDateMonthly = statistics.yearToDateMonthlyProperty().getValue();
            for (GbstContractNoteStatisticProxy statistic : yearToDateMonthly) {
                String category = simpleDateFormat.format(GbstContractNoteStatisticProxy.Util.getDate(statistic));
                numberOfCnotesSeries.getData().add(createData(category, statistic.numberOfContractsProperty()));
                cnoteBrokerageSeries.getData().add(createData(category, statistic.totalBrokerageProperty()));
            }
            numberOfCnotesChart.getData().add(numberOfCnotesSeries);
            cnoteBrokerageChart.getData().add(cnoteBrokerageSeries);

            // Each totals chart gets three bars in the fixed order LY, YTD, MTD. The count chart
            // takes numberOfContracts from each total proxy, and the brokerage chart takes
            // totalBrokerage from the same three proxies.
            XYChart.Series<String, Number> numCnotesTotalSeries = new XYChart.Series<>();
            XYChart.Series<String, Number> brokerageTotalSeries = new XYChart.Series<>();
            GbstContractNoteStatisticProxy lastYear = statistics.lastYearTotalProperty().getValue();
            numCnotesTotalSeries.getData().add(createData("LY", lastYear.numberOfContractsProperty()));
            brokerageTotalSeries.getData().add(createData("LY", lastYear.totalBrokerageProperty()));

            GbstContractNoteStatisticProxy yearToDate = statistics.yearToDateTotalProperty().getValue();
            numCnotesTotalSeries.getData().add(createData("YTD", yearToDate.numberOfContractsProperty()));
            brokerageTotalSeries.getData().add(createData("YTD", yearToDate.totalBrokerageProperty()));

            GbstContractNoteStatisticProxy monthToDate = statistics.monthToDateTotalProperty().getValue();
            numCnotesTotalSeries.getData().add(createData("MTD", monthToDate.numberOfContractsProperty()));
            brokerageTotalSeries.getData().add(createData("MTD", monthToDate.totalBrokerageProperty()));

            numberOfCnotesTotalsChart.getData().add(numCnotesTotalSeries);
            cnoteBrokerageTotalsChart.getData().add(brokerageTotalSeries);
        }
    }

    /**
     * Copies the property's current value into a new data point. The point is not bound, so later
     * changes to the proxy property do not move it.
     */
    private static XYChart.Data<String, Number> createData(String category, ReadOnlyProperty<? extends Number> valueProperty) {
        return new XYChart.Data<>(category, valueProperty.getValue());
    }
}
