/*
 * Highlight data for a volume bar: the inherited label for the info pane, plus a bar style class
 * exposed through the painter's VolumeDataPointExtraValue interface by getBarStyleClass.
 */
package au.com.bravitro.trademax.client.widget.charts;

import au.com.bravitro.trademax.client.widget.charts.painters.VolumeBarChartSeriesPainter;

public class VolumeBarHighlightExtraData extends SimpleHighlightExtraData implements VolumeBarChartSeriesPainter.VolumeDataPointExtraValue {
    private final String barStyleClass;

    public VolumeBarHighlightExtraData(String labelText, String styleClass, String barStyleClass) {
        super(labelText, styleClass);
        this.barStyleClass = barStyleClass;
    }

    @Override
    public String getBarStyleClass() {
        return barStyleClass;
    }
}
