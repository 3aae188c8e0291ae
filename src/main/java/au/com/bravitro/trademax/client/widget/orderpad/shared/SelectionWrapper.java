/*
 * Pairs an item with a JavaFX selected flag, which starts false, and a comments string property,
 * which starts null. Table checkbox cells and comment text areas can then bind to per-row state
 * without changing the item itself.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Wrapper for objects to allow them to be selected and to attach comments to them
 */
public class SelectionWrapper<T>
{
    private final T item;
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    private final StringProperty comments = new SimpleStringProperty();

    public SelectionWrapper(T item)
    {
        this.item = item;
    }

    public T getItem()
    {
        return item;
    }

    public BooleanProperty selectedProperty()
    {
        return selected;
    }

    public StringProperty commentsProperty()
    {
        return comments;
    }
}
