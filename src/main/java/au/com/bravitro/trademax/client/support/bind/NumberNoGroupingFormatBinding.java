package au.com.bravitro.trademax.client.support.bind;

import java.text.DecimalFormat;

import javafx.beans.value.ObservableValue;

/**
 * A number as text without thousands separators, up to four decimals; null shows as the given
 * text.
 */
public class NumberNoGroupingFormatBinding extends FormatBinding {

    public NumberNoGroupingFormatBinding(ObservableValue<? extends Number> value, String nullText) {
        super(value, new DecimalFormat("0.####"), nullText);
    }
}
