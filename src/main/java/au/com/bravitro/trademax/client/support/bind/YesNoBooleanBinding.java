package au.com.bravitro.trademax.client.support.bind;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;

/**
 * A "Y"/"Yes" or "N"/"No" flag (any case) as a boolean; anything else, null included, is false.
 */
public class YesNoBooleanBinding extends BooleanBinding {

    private final ObservableValue<String> value;

    public YesNoBooleanBinding(ObservableValue<String> value) {
        this.value = value;
        bind(value);
    }

    @Override
    protected boolean computeValue() {
        String flag = value.getValue();
        return flag != null && (flag.equalsIgnoreCase("Y") || flag.equalsIgnoreCase("Yes"));
    }

    @Override
    public void dispose() {
        unbind(value);
    }
}
