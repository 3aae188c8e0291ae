package au.com.bravitro.trademax.client.support.bind;

import au.com.bravitro.trademax.client.support.format.Formats;

import javafx.beans.value.ObservableValue;

/**
 * A price as text through {@link Formats#CURRENCY_FORMAT}; null shows as "".
 */
public class PriceFormatBinding extends FormatBinding {

    public PriceFormatBinding(ObservableValue<? extends Number> value) {
        super(value, Formats.CURRENCY_FORMAT, "");
    }
}
