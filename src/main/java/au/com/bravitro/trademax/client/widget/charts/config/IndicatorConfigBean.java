package au.com.bravitro.trademax.client.widget.charts.config;

import au.com.bravitro.trademax.client.widget.charts.indicators.ChartIndicatorType;
import au.com.bravitro.trademax.client.widget.charts.indicators.IndicatorData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores one indicator's type, parameters and style classes in a form Gson can write and read. The
 * no-argument constructor serves Gson; the other constructor captures a live indicator.
 */
public class IndicatorConfigBean {
    private ChartIndicatorType indicatorType;
    private Map<String,String> parameters;
    private List<String> styleClasses;
    
    public IndicatorConfigBean() {
        super();
    }
    
    /**
     * Copies the parameters and style classes into new collections, so later edits to the live
     * indicator leave this snapshot unchanged.
     */
    public IndicatorConfigBean(IndicatorData indicatorData) {
        this.indicatorType = indicatorData.getChartIndicator().getIndicatorType();
        this.parameters = new HashMap<String, String>(indicatorData.getParameters());
        this.styleClasses = new ArrayList<String>(indicatorData.getStyleClasses());
    }

    public ChartIndicatorType getIndicatorType() {
        return indicatorType;
    }
    public Map<String, String> getParameters() {
        return parameters;
    }

    public List<String> getStyleClasses() {
        return styleClasses;
    }

}
