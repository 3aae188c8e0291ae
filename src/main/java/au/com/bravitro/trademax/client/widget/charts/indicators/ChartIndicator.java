package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.widget.charts.ChartContext;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.beans.property.MapProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;

/**
 * An interface that defines a chart indicator
 *
 */
@SuppressWarnings("Duplicates")
public interface ChartIndicator {

    /**
     * Get the chart indicator type
     *
     * @return the indicator type, will not be null
     */
    ChartIndicatorType getIndicatorType();

    /**
     * Get the text that should appear in the charts menu
     * @return the text that should appear in the charts menu
     */
    String getMenuText();

    /**
     * Get the default parameters of the indicator.
     *
     * @return the default parameters
     */
    MapProperty<String, String> getDefaultParams();

    /**
     * Fetches the indicator's data for the given context. The chart series are handed to the
     * receiver instead of being returned.
     */
    void retrieveData(final ChartContext context, final IndicatorData indicatorData,
                      final Receiver<List<XYChart.Series<Date, Number>>> receiver);

    /**
     * Create the title node of the indicator.
     *
     * @return the title node
     */
    Node createTitleNode(final MapProperty<String, String> params, final EventHandler<ActionEvent> actionHandler);

    /**
     * How many series the indicator draws. Bollinger Bands returns 2.
     */
    int getNumberOfSerieses();

    /**
     * params here is a plain Map, unlike the MapProperty used by the other methods. dataLists is a
     * list of data lists.
     */
    List<XYChart.Series<Date, Number>> createSerieses(
            final Map<String, String> params, final List<List<ChartingDataItemProxy>> dataLists, final List<String> seriesColors);

    /**
     * After the indicator has been removed from the chart,
     * destroy the title node. During destruction, remove
     * any event listeners that have been added. Also
     * release JavaFX nodes that are referenced by it so they can
     * be garbage collected.
     * <p>
     * The only thing that is allowed to reference the indicator
     * is its series. There should be no other references
     * to the indicator.
     */
    void destroyTitleNode(Node titleNode);
}
