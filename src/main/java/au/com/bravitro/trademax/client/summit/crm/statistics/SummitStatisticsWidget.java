/*
 * Plots contract note statistics for the selected account in four charts. Two line charts show one
 * point per month of the year to date, and two bar charts show last-year, year-to-date and
 * month-to-date totals. Each pair has one chart for the number of contracts and one for total
 * brokerage, and their y axes use abbreviated number and currency labels respectively. On account
 * selection all charts are emptied and one statistics request is fired. Its receiver rebuilds the
 * series through setStatistics only while the selection's request token is still current.
 */
package au.com.bravitro.trademax.client.summit.crm.statistics;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitContractNoteStatisticProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitContractNoteStatisticsProxy;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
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

public class SummitStatisticsWidget extends SummitAccountWidget {

    @FXML
    private LineChart<String, Number> numberOfCnotesChart;

    @FXML
    private BarChart<String, Number> numberOfCnotesTotalsChart;

    @FXML
    private LineChart<String, Number> cnoteBrokerageChart;

    @FXML
    private BarChart<String, Number> cnoteBrokerageTotalsChart;

    @Inject
    public SummitStatisticsWidget(@Named("SummitEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory,
                                  Provider<SummitContext> summitContextProvider) {
        super(eventBus, requestTokenFactory, summitContextProvider);
        setNode(FXBinder.createAndBindUi(this));
        configureTickFormatters();
    }

    /**
     * Casts each y axis to ValueAxis to set its tick label converter, so the bound axes must be
     * value axes or the cast throws ClassCastException during construction. Count charts get the
     * number converter and brokerage charts get the currency converter.
     */
    private void configureTickFormatters() {
        ((ValueAxis) numberOfCnotesChart.getYAxis()).setTickLabelFormatter(new AbbreviatedNumberStringConverter());
        ((ValueAxis) cnoteBrokerageChart.getYAxis()).setTickLabelFormatter(new AbbreviatedCurrencyStringConverter());
        ((ValueAxis) numberOfCnotesTotalsChart.getYAxis()).setTickLabelFormatter(new AbbreviatedNumberStringConverter());
        ((ValueAxis) cnoteBrokerageTotalsChart.getYAxis()).setTickLabelFormatter(new AbbreviatedCurrencyStringConverter());
    }

    @Override
    protected void onAccountSelected() {
        final RequestToken token = token();

        final AccountIdProxy accountId = getAccountId();

        // Empties the charts before requesting, so a null account or a failed request leaves them
        // blank.
        setStatistics(null);
        if (accountId != null) {
            context().getContractNoteStatistics(accountId)
                .fire(new AbstractReceiver<SummitContractNoteStatisticsProxy>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(SummitContractNoteStatisticsProxy response) {
                        if (token.isCurrent()) {
                            setStatistics(response);
                        }
                    }
                });
        }
    }
    /**
     * Clearing all four charts first means a null argument leaves them empty, and a new account
     * never adds to the old series.
     */
    private void setStatistics(SummitContractNoteStatisticsProxy statistics) {
        numberOfCnotesChart.getData().clear();
        cnoteBrokerageChart.getData().clear();
        numberOfCnotesTotalsChart.getData().clear();
        cnoteBrokerageTotalsChart.getData().clear();

        if (statistics != null) {
            XYChart.Series<String, Number> numberOfCnotesSeries = new XYChart.Series<String, Number>();
            XYChart.Series<String, Number> cnoteBrokerageSeries = new XYChart.Series<String, Number>();
            // Category labels are the month abbreviation plus a two-digit year in the default
            // locale. Points are added in list order, so the x axis follows the order of
            // yearToDateMonthly.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM yy");
            List<SummitContractNoteStatisticProxy> yearToDateMonthly = statistics.yearToDateMonthlyProperty()
                .getValue();
            // Each monthly entry adds one point to both series under the same category, which
            // keeps the two line charts aligned month by month.
            for (SummitContractNoteStatisticProxy statistic : yearToDateMonthly) {
                String category = simpleDateFormat.format(statistic.monthProperty().getValue());
                numberOfCnotesSeries.getData().add(createData(category, statistic.numberOfContractsProperty()));
                cnoteBrokerageSeries.getData().add(createData(category, statistic.totalBrokerageProperty()));
            }
            numberOfCnotesChart.getData().add(numberOfCnotesSeries);
            cnoteBrokerageChart.getData().add(cnoteBrokerageSeries);

            // Each totals chart always gets three bars in the order LY, YTD, MTD, and the count
            // and brokerage series share those categories.
            XYChart.Series<String, Number> numCnotesTotalSeries = new XYChart.Series<String, Number>();
            XYChart.Series<String, Number> brokerageTotalSeries = new XYChart.Series<String, Number>();
            SummitContractNoteStatisticProxy lastYear = statistics.lastYearTotalProperty().getValue();
            numCnotesTotalSeries.getData().add(createData("LY", lastYear.numberOfContractsProperty()));
            brokerageTotalSeries.getData().add(createData("LY", lastYear.totalBrokerageProperty()));
            SummitContractNoteStatisticProxy yearToDate = statistics.yearToDateTotalProperty().getValue();
            numCnotesTotalSeries.getData().add(createData("YTD", yearToDate.numberOfContractsProperty()));
            brokerageTotalSeries.getData().add(createData("YTD", yearToDate.totalBrokerageProperty()));
            SummitContractNoteStatisticProxy monthToDate = statistics.monthToDateTotalProperty().getValue();
            numCnotesTotalSeries.getData().add(createData("MTD", monthToDate.numberOfContractsProperty()));
            brokerageTotalSeries.getData().add(createData("MTD", monthToDate.totalBrokerageProperty()));
            numberOfCnotesTotalsChart.getData().add(numCnotesTotalSeries);
            cnoteBrokerageTotalsChart.getData().add(brokerageTotalSeries);
        }
    }
    /**
     * Copies the property's current value into a new data point; the point is not bound, so later
     * changes to the property do not move the chart.
     */
    private static XYChart.Data<String, Number> createData(String category, ReadOnlyProperty<? extends Number> valueProperty) {
        return new XYChart.Data<String, Number>(category, valueProperty.getValue());
    }
}
