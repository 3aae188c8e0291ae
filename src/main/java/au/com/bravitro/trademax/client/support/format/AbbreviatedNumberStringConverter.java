/*
 * Shows numbers through NumberAbbreviator's text and null as empty text; fromString always returns
 * null, so shown text is never parsed back.
 */
package au.com.bravitro.trademax.client.support.format;

import au.com.bravitro.trademax.client.support.NumberAbbreviator;

import javafx.util.StringConverter;

/**
 * Shows chart axis numbers in short form: 1500000 as "1.5M".
 */
public class AbbreviatedNumberStringConverter extends StringConverter<Number> {

    @Override
    public String toString(Number number) {
        return number == null ? "" : NumberAbbreviator.abbreviate(number).getText();
    }

    @Override
    public Number fromString(String string) {
        return null;
    }
}
