package au.com.bravitro.trademax.client.widget.charts.indicators;

import au.com.bravitro.trademax.client.domain.ris.ChartingDataItemProxy;
import au.com.bravitro.trademax.client.inject.factories.IndicatorParameterDialogFactory;
import au.com.bravitro.trademax.client.service.ChartingContext;
import au.com.bravitro.trademax.client.widget.charts.HighlightExtraData;

import com.google.inject.Provider;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.beans.property.MapProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;

/**
 * Generic helper for chart indicators used to create title nodes
 * and instantiate series from price data.
 */
public abstract class AbstractIndicator implements ChartIndicator {
    
    /**
     * Up to three decimals and at least one integer digit. For example, 12.34567 prints as
     * "12.346", 0.5 as "0.5" and 3.0 as "3". The formatter is one static instance shared by every
     * indicator.
     */
    protected static final NumberFormat HIGHLIGHTED_VALUE_FORMATTER = new DecimalFormat("#0.###");

    private final IndicatorParameterDialogFactory parameterDialogFactory;
    private final Provider<ChartingContext> chartingContextProvider;

    protected AbstractIndicator(IndicatorParameterDialogFactory parameterDialogFactory,
                                Provider<ChartingContext> chartingContextProvider) {
        this.parameterDialogFactory = parameterDialogFactory;
        this.chartingContextProvider = chartingContextProvider;
    }
    
    protected IndicatorParameterDialogFactory getParameterDialogFactory() {
        return parameterDialogFactory;
    }
    
    /**
     * The provider is asked on every call rather than once, so each request uses the
     * ChartingContext current at that moment.
     */
    protected ChartingContext getChartingContext() {
        return chartingContextProvider.get();
    }

    /**
     * A titled node by the name of this indicator. Pressing its X button will raise the
     * specified removeEventHandler.
     * @param parameters The parameters currently being used by this indicator.
     * @param removeEventHandler The handler to notify if the user clicks the "remove this
     * indicator" button on this node.
     * @return A tag that can contain this indicator's name.
     */
    @Override
    public final Node createTitleNode(final MapProperty<String, String> parameters, 
            EventHandler<ActionEvent> removeEventHandler) {
        // The text is set once and then bound, so later parameter changes refresh the title.
        // Clicking the text opens the editor on the same live map. destroyTitleNode later casts
        // the node back to IndicatorTag to unbind it, so it only accepts nodes made here.
        IndicatorTag tag = new IndicatorTag();
        tag.setText(getTitleText(parameters));
        tag.bindToParameters(parameters, this);
        tag.setTextOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                editParameters(parameters);                
            }
        });
        tag.setRemoveEventHandler(removeEventHandler);
        return tag;
    }
 
    /**
     * Tidies up after the destruction of the full-sized header node; by default it clears
     * any listeners attached to the indicator parameters.
     * @param titleNode A title node previously created by a call to createTitleNode.
     */
    @Override
    public void destroyTitleNode(Node titleNode) {
        ((IndicatorTag) titleNode).unbindFromParameters();
    }
    
    protected abstract String getTitleText(MapProperty<String, String> parameters);

    protected abstract void editParameters(MapProperty<String, String> parameters);
    
    /**
     * Builds one series per raw data list. The same index i picks the style class and is passed on
     * as seriesIndex, so indicatorStyles needs at least rawData.size() entries, or get(i) throws.
     * Empty rawData gives an empty list.
     */
    @Override
    public List<XYChart.Series<Date, Number>> createSerieses(Map<String, String> params, 
            List<List<ChartingDataItemProxy>> rawData, List<String> indicatorStyles) {
        List<XYChart.Series<Date, Number>> serieses = new ArrayList<XYChart.Series<Date, Number>>();
        for (int i=0 ; i < rawData.size(); ++i) {
            List<ChartingDataItemProxy> seriesDataPoints = rawData.get(i);
            XYChart.Series<Date, Number> series = buildChartSeries(seriesDataPoints, 
                    indicatorStyles.get(i), i);
            serieses.add(series);
        }
        return serieses ;      
    }
    
    /**
     * Points keep the order of dataItems. Each point carries its own highlight extra data for
     * hover display.
     */
    protected XYChart.Series<Date, Number> buildChartSeries(List<ChartingDataItemProxy> dataItems,
            String styleClass, int seriesIndex) {
        ObservableList<XYChart.Data<Date, Number>> data = FXCollections.observableArrayList();
        for (ChartingDataItemProxy dataItem: dataItems) {
            HighlightExtraData extraData = createHighlightExtraData(dataItem, styleClass, seriesIndex);
            data.add(new XYChart.Data<Date, Number>(dataItem.dateProperty().getValue(), 
                    dataItem.valueProperty().get(), extraData));
        }
        return new XYChart.Series<Date, Number>(data);
    }
    
    protected abstract HighlightExtraData createHighlightExtraData(ChartingDataItemProxy dataItem, 
            String styleClass, int seriesIndex);

}
