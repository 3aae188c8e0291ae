/*
 * A full int property, settable and bindable through IntegerPropertyBase, that starts at the given
 * value or 0 and reports no bean.
 */
package au.com.bravitro.trademax.client.jfx.property;

import javafx.beans.property.IntegerPropertyBase;

/**
 * A light property without bean or name.
 */
public class LiteIntegerProperty extends IntegerPropertyBase {

    public LiteIntegerProperty() {
    }

    public LiteIntegerProperty(int initialValue) {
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
