package au.com.bravitro.trademax.client.support.converter;

import javafx.util.StringConverter;

/**
 * Shows strings as they are, and the null item as the given text.
 */
public class NullItemStringConverter extends StringConverter<String> {

    private final String nullText;

    public NullItemStringConverter() {
        this("");
    }

    public NullItemStringConverter(String nullText) {
        this.nullText = nullText;
    }

    @Override
    public String toString(String value) {
        return value == null ? nullText : value;
    }

    @Override
    public String fromString(String string) {
        return nullText.equals(string) ? null : string;
    }
}
