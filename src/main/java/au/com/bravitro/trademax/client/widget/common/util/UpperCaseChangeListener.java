/*
 * Keeps a target string property in upper case: each non-empty new value seen by this listener is
 * written back to the target as its upper-cased form.
 */
package au.com.bravitro.trademax.client.widget.common.util;

import com.google.common.base.Strings;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class UpperCaseChangeListener implements ChangeListener<String> {

    private StringProperty valueProperty;

    public UpperCaseChangeListener(StringProperty valueProperty) {
        this.valueProperty = valueProperty;
    }

    @Override
    public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        if (valueProperty != null) {
            if (!Strings.isNullOrEmpty(newValue)) {
                // Null or empty values are skipped, so clearing the observed value leaves the
                // target unchanged.
                valueProperty.set(newValue.toUpperCase());
            }
        }
    }
}
