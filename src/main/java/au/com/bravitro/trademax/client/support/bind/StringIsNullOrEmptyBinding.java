/*
 * Boolean binding that is true while the observed text is null or trims to nothing, recomputed on
 * each change until dispose unbinds it.
 */
package au.com.bravitro.trademax.client.support.bind;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;

/**
 * Whether a text is null, empty or only blanks.
 */
public class StringIsNullOrEmptyBinding extends BooleanBinding {

    private final ObservableValue<String> value;

    public StringIsNullOrEmptyBinding(ObservableValue<String> value) {
        this.value = value;
        bind(value);
    }

    @Override
    protected boolean computeValue() {
        String text = value.getValue();
        // trim drops every character up to the space, so "  \t" counts as empty.
        return text == null || text.trim().isEmpty();
    }

    @Override
    public void dispose() {
        unbind(value);
    }
}
