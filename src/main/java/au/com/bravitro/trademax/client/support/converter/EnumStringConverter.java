/*
 * Turns enum constants into title-case words for display, one way only: fromString always returns
 * null, so shown text is never read back into a constant.
 */
package au.com.bravitro.trademax.client.support.converter;

import javafx.util.StringConverter;

/**
 * Shows an enum constant in words: GOOD_FOR_DAY as "Good For Day"; null as the given text.
 */
public class EnumStringConverter<E extends Enum<E>> extends StringConverter<E> {

    private final String nullText;

    public EnumStringConverter() {
        this("");
    }

    public EnumStringConverter(String nullText) {
        this.nullText = nullText;
    }

    @Override
    public String toString(E value) {
        return value == null ? nullText : toWords(value.name());
    }

    @Override
    public E fromString(String string) {
        return null;
    }

    /**
     * Pieces from leading or doubled underscores are empty and skipped, so they add no extra
     * spaces: "__A_BC" gives "A Bc".
     */
    static String toWords(String name) {
        StringBuilder words = new StringBuilder(name.length());
        for (String word : name.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (words.length() > 0) {
                words.append(' ');
            }
            // Keeps the first character as it is and lowercases only the rest.
            words.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return words.toString();
    }
}
