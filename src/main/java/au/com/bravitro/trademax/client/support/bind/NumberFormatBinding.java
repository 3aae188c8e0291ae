package au.com.bravitro.trademax.client.support.bind;

import java.text.DecimalFormat;
import java.text.Format;

import javafx.beans.value.ObservableValue;

/**
 * A number as text, through the given format or with grouping and up to four decimals; null shows
 * as "".
 */
public class NumberFormatBinding<T extends Number> extends FormatBinding {

    public NumberFormatBinding(ObservableValue<T> value) {
        this(value, new DecimalFormat("#,##0.####"));
    }

    public NumberFormatBinding(ObservableValue<T> value, Format format) {
        super(value, format, "");
    }
}
