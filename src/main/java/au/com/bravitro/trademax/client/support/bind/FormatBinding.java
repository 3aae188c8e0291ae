/*
 * Base for the format-driven text bindings: it follows one observable and renders its current
 * value through a Format, giving the fixed null text instead when the value is null.
 */
package au.com.bravitro.trademax.client.support.bind;

import java.text.Format;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableValue;

/**
 * A value shown through a format; null shows as the null text.
 */
abstract class FormatBinding extends StringBinding {

    private final ObservableValue<?> value;
    private final Format format;
    private final String nullText;

    FormatBinding(ObservableValue<?> value, Format format, String nullText) {
        this.value = value;
        this.format = format;
        this.nullText = nullText;
        bind(value);
    }

    @Override
    protected String computeValue() {
        Object current = value.getValue();
        // The value reaches the Format as it is, so it must be a type that format accepts, such as
        // a Number for a DecimalFormat, or format throws.
        return current == null ? nullText : format.format(current);
    }

    @Override
    public void dispose() {
        unbind(value);
    }
}
