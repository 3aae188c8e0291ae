/*
 * Shows an observable number in NumberAbbreviator's short form and recomputes lazily after the
 * source changes; null shows as "".
 */
package au.com.bravitro.trademax.client.support.bind;

import au.com.bravitro.trademax.client.support.NumberAbbreviator;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableValue;

/**
 * A number in short form ("1.23M"); null shows as "".
 */
public class AbbreviatedNumberBinding extends StringBinding {

    private final ObservableValue<? extends Number> value;

    public AbbreviatedNumberBinding(ObservableValue<? extends Number> value) {
        this.value = value;
        bind(value);
    }

    @Override
    protected String computeValue() {
        Number number = value.getValue();
        return number == null ? "" : NumberAbbreviator.abbreviate(number).getText();
    }

    @Override
    public void dispose() {
        // Unbinding stops the source from invalidating this binding once it is no longer needed.
        unbind(value);
    }
}
