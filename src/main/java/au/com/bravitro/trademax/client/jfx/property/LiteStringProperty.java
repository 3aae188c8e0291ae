/*
 * A full string property from StringPropertyBase, settable and bindable, that starts at the given
 * string or the base class's default and reports no bean.
 */
package au.com.bravitro.trademax.client.jfx.property;

import javafx.beans.property.StringPropertyBase;

/**
 * A light property without bean or name.
 */
public class LiteStringProperty extends StringPropertyBase {

    public LiteStringProperty() {
    }

    public LiteStringProperty(String initialValue) {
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
