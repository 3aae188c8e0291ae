/*
 * A full boolean property, settable and bindable through BooleanPropertyBase, that starts at the
 * given value or false and reports no bean.
 */
package au.com.bravitro.trademax.client.jfx.property;

import javafx.beans.property.BooleanPropertyBase;

/**
 * A light property without bean or name.
 */
public class LiteBooleanProperty extends BooleanPropertyBase {

    public LiteBooleanProperty() {
    }

    public LiteBooleanProperty(boolean initialValue) {
        super(initialValue);
    }

    @Override
    public Object getBean() {
        return null;
    }

    @Override
    public String getName() {
        return "";
    }
}
