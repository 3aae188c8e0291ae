package au.com.bravitro.trademax.client.support.bind;

import au.com.bravitro.trademax.client.support.format.Formats;

import javafx.beans.value.ObservableValue;

/**
 * An amount as text through {@link Formats#CURRENCY_FORMAT}; null shows as "".
 */
public class CurrencyFormatBinding extends FormatBinding {

    public CurrencyFormatBinding(ObservableValue<? extends Number> value) {
        super(value, Formats.CURRENCY_FORMAT, "");
    }
}
