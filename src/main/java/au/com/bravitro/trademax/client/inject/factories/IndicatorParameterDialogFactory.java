/*
 * Builds an IndicatorParameterDialog from a title and a MapProperty with string keys and values.
 */
package au.com.bravitro.trademax.client.inject.factories;

import au.com.bravitro.trademax.client.widget.charts.indicators.IndicatorParameterDialog;

import javafx.beans.property.MapProperty;

public interface IndicatorParameterDialogFactory {
    IndicatorParameterDialog createDialog(String title, MapProperty<String, String> parameters);
}
