/*
 * Pairs a list item with a JavaFX boolean property for its tick, which code outside the package
 * can read but not bind or change.
 */
package au.com.bravitro.trademax.client.support.checklist;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * One item of a {@link CheckListPopup} and whether it is ticked.
 */
public class CheckListSelector<T> {

    private final T underlyingItem;
    private final BooleanProperty selected = new SimpleBooleanProperty();

    CheckListSelector(T underlyingItem, boolean selected) {
        this.underlyingItem = underlyingItem;
        this.selected.set(selected);
    }

    public T getUnderlyingItem() {
        return underlyingItem;
    }

    public boolean isSelected() {
        return selected.get();
    }

    /**
     * Package-private, so only package code can bind or set the tick; callers elsewhere read it
     * through isSelected.
     */
    BooleanProperty selectedProperty() {
        return selected;
    }
}
