/*
 * Turns an observed constant-style name into capitalised words separated by single spaces,
 * recomputing on each change of the source until dispose drops the dependency.
 */
package au.com.bravitro.trademax.client.support.bind;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableValue;

/**
 * A constant's name in words with capitals: "PRE_OPEN" shows as "Pre Open"; null as "".
 */
public class CamelCaseBinding extends StringBinding {

    private final ObservableValue<String> value;

    public CamelCaseBinding(ObservableValue<String> value) {
        this.value = value;
        bind(value);
    }

    @Override
    protected String computeValue() {
        String name = value.getValue();
        if (name == null) {
            return "";
        }
        StringBuilder words = new StringBuilder(name.length());
        // Splits on runs of underscores and whitespace; a leading separator yields an empty first
        // piece, skipped below, so "_PRE_OPEN" still gives "Pre Open".
        for (String word : name.split("[_\\s]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (words.length() > 0) {
                words.append(' ');
            }
            // Upper-cases the first letter and lower-cases the rest, so "pRE" becomes "Pre".
            words.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
        }
        return words.toString();
    }

    @Override
    public void dispose() {
        unbind(value);
    }
}
