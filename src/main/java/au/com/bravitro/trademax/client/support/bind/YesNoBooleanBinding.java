package au.com.bravitro.trademax.client.support.bind;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableValue;

/**
 * A flag as "Yes" or "No"; null as "".
 */
public class YesNoBooleanBinding extends StringBinding {

    private final ObservableValue<Boolean> value;

    public YesNoBooleanBinding(ObservableValue<Boolean> value) {
        this.value = value;
        bind(value);
    }

    @Override
    protected String computeValue() {
        Boolean flag = value.getValue();
        return flag == null ? "" : flag ? "Yes" : "No";
    }

    @Override
    public void dispose() {
        unbind(value);
    }
}
