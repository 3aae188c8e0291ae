/*
 * A full object property from ObjectPropertyBase, settable and bindable, that starts at the given
 * value or null and reports no bean.
 */
package au.com.bravitro.trademax.client.jfx.property;

import javafx.beans.property.ObjectPropertyBase;

/**
 * A light property without bean or name.
 */
public class LiteObjectProperty<T> extends ObjectPropertyBase<T> {

    public LiteObjectProperty() {
    }

    public LiteObjectProperty(T initialValue) {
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
