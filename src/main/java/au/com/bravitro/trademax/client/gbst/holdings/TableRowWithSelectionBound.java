/*
 * A table row that ties its selected style class to a per-item BooleanProperty, found through the
 * supplied function. On each item change it rebinds rowSelected to the new item's flag. A flag
 * change re-runs updateItem, which adds or removes the style.
 */
package au.com.bravitro.trademax.client.gbst.holdings;

import au.com.bravitro.trademax.client.support.StyleClassUtils;

import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.TableRow;

public class TableRowWithSelectionBound<T> extends TableRow<T>
{
    private final Function<T, BooleanProperty> itemSelectedPropertyFunction;
    private final BooleanProperty rowSelected = new SimpleBooleanProperty();
    private T currentItem = null;

    public TableRowWithSelectionBound(Function<T, BooleanProperty> itemSelectedPropertyFunction)
    {
        this.itemSelectedPropertyFunction = itemSelectedPropertyFunction;

        // Refresh the row style when the bound item's selection flag changes
        rowSelected.addListener((observable, oldValue, newValue) -> {
            // currentItem is set only after bind, so any change fired by bind itself is skipped;
            // the table already calls updateItem for the new item.
            if (currentItem != null && currentItem == getItem())
            {
                updateItem(getItem(), isEmpty());
            }
        });

        itemProperty().addListener((observable, oldValue, newValue) -> {
            rowSelected.unbind();
            if (newValue != null)
            {
                rowSelected.bind(itemSelectedPropertyFunction.apply(newValue));
                currentItem = newValue;
            }
        });
    }

    @Override
    protected void updateItem(T item, boolean empty)
    {
        super.updateItem(item, empty);

        // Reads the flag from the item rather than from rowSelected, so empty rows and null items
        // always lose the style.
        if (!empty && item != null && itemSelectedPropertyFunction.apply(item).get())
        {
            StyleClassUtils.addStyleClass(this, "selected");
        }
        else
        {
            StyleClassUtils.removeStyleClass(this, "selected");
        }
    }
}
