package au.com.bravitro.trademax.client.support;

import javafx.util.StringConverter;

/**
 * Converter for choices that are only shown, never typed: subclasses give {@link #toString}.
 */
public abstract class ComboBoxStringConverter<T> extends StringConverter<T> {

    @Override
    public T fromString(String string) {
        return null;
    }
}
