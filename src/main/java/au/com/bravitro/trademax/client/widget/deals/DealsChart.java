/*
 * Line chart of deal prices over time with a single "Trades" series and no legend, symbols or
 * animation. The factory method builds both axes. The x axis takes epoch milliseconds and labels
 * them as hours and minutes. The y axis labels values with the currency format. Callers swap the
 * series data with setDeals and reset it with dispose.
 */
package au.com.bravitro.trademax.client.widget.deals;

import au.com.bravitro.trademax.client.support.format.Formats;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;
import javafx.util.converter.TimeStringConverter;

public class DealsChart extends LineChart<Number, Number>
{
    private final Series<Number, Number> trades = new Series<Number, Number>("Trades", FXCollections.<XYChart.Data<Number, Number>>observableArrayList());

    /**
     * Private so instances come from create(), which sets up the axis formatters.
     */
    private DealsChart(Axis<Number> numberAxis, Axis<Number> numberAxis1)
    {
        super(numberAxis, numberAxis1);
        this.getData().add(this.trades);
        this.setLegendVisible(false);
	    this.getStyleClass().add("dealsChart");
        // Without symbols, only the line is drawn.
        this.setCreateSymbols(false);
        this.setAnimated(false);
    }

    public static DealsChart create()
    {
        final NumberAxis xaxis = new NumberAxis();
        // X values are read as epoch milliseconds. For example, 3,600,000 is one hour after the
        // epoch and is shown as "HH:mm" in the default time zone.
        xaxis.setTickLabelFormatter(new StringConverter<Number>()
        {
            DateFormat format = new SimpleDateFormat("HH:mm");
            TimeStringConverter converter = new TimeStringConverter(format);
            @Override
            public String toString(Number number)
            {
                return converter.toString(new Date(number.longValue()));
            }

            @Override
            public Number fromString(String s)
            {
                return 1;
            }
        });
        xaxis.setAutoRanging(true);
        // With zero forced into range, epoch-millisecond x values would stretch the axis back to
        // the epoch, so both axes fit only the data.
        xaxis.setForceZeroInRange(false);
        xaxis.setTickLabelFill(Color.LIGHTGRAY);

        final NumberAxis yaxis = new NumberAxis();
        yaxis.setTickLabelFormatter(new StringConverter<Number>()
        {
            @Override
            public String toString(Number number)
            {
                return Formats.CURRENCY_FORMAT.format(number);
            }

            @Override
            public Number fromString(String s)
            {
                throw new UnsupportedOperationException("Not needed here");
            }
        });
        yaxis.setAutoRanging(true);
        yaxis.setForceZeroInRange(false);
        yaxis.setTickLabelFill(Color.LIGHTGRAY);

        return new DealsChart(xaxis, yaxis);

    }

    public void setDeals(ObservableList<XYChart.Data<Number, Number>> data)
    {
        // Replaces the series' list with the caller's list rather than copying it, so later
        // changes to that list show in the chart.
        this.trades.setData(data);
    }

    public void dispose()
    {
        // Swaps in a new empty list so the chart stops referring to the list last passed to
        // setDeals.
        this.trades.setData(FXCollections.<XYChart.Data<Number, Number>>observableArrayList());
    }
}
