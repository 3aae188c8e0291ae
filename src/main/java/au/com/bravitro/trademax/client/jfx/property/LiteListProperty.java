/*
 * A full list property from ListPropertyBase, settable and bindable, that starts with the given
 * observable list or the base class's default and reports no bean.
 */
package au.com.bravitro.trademax.client.jfx.property;

import javafx.beans.property.ListPropertyBase;
import javafx.collections.ObservableList;

/**
 * A light property without bean or name.
 */
public class LiteListProperty<E> extends ListPropertyBase<E> {

    public LiteListProperty() {
    }

    public LiteListProperty(ObservableList<E> initialValue) {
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
