/*
 * A full long property, settable and bindable through LongPropertyBase, that starts at the given
 * value or 0 and reports no bean.
 */
package au.com.bravitro.trademax.client.jfx.property;

import javafx.beans.property.LongPropertyBase;

/**
 * A light property without bean or name.
 */
public class LiteLongProperty extends LongPropertyBase {

    public LiteLongProperty() {
    }

    public LiteLongProperty(long initialValue) {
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
