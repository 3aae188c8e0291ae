/*
 * Holds one named chart layout as two observable string properties, the name and the chart
 * configuration JSON. Callers can listen to either property for changes, and the layouts
 * serializer writes both as plain strings.
 */
package au.com.bravitro.trademax.client.widget.charts.layouts;

import javafx.beans.property.SimpleStringProperty;

public class SavedChartLayout
{
    private final SimpleStringProperty name = new SimpleStringProperty();
    private final SimpleStringProperty chartConfigJson = new SimpleStringProperty();

    public SavedChartLayout(String name, String chartConfigJson){
        this.name.setValue(name);
        this.chartConfigJson.setValue(chartConfigJson);
    }

    public SimpleStringProperty nameProperty()
    {
        return name;
    }

    public SimpleStringProperty chartConfigJsonProperty()
    {
        return chartConfigJson;
    }
}
