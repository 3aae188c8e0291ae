/*
 * Renders a conditional-order relationship column by looking up the relationship id in each cell
 * in the ConditionalOrdersData given to the constructor. It shows the abbreviation OCO for
 * one-cancels-other and OTO for one-triggers-other.
 */
package au.com.bravitro.trademax.client.widget.conditional.cell;

import au.com.bravitro.trademax.client.conditional.ClientConditionalOrderRelationship;
import au.com.bravitro.trademax.client.conditional.ConditionalOrdersData;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class RelationshipTypeCellFactory<T> implements Callback<TableColumn<T, String>, TableCell<T, String>> {
    private final ConditionalOrdersData conditionalOrdersData;

    public RelationshipTypeCellFactory(ConditionalOrdersData conditionalOrdersData) {
        this.conditionalOrdersData = conditionalOrdersData;
    }

    @Override
    public TableCell<T, String> call(TableColumn<T, String> tStringTableColumn) {
        return new AbstractTableCell<T, String>() {
            @Override
            protected void updateItemNotEmpty(@Nonnull String item) {
                // Starts as null, so an unknown id or an unhandled relationship type clears the
                // cell instead of leaving a reused cell's old text.
                String text = null;
                // The lookup runs on every update, so the label follows the current contents of
                // conditionalOrdersData.
                ClientConditionalOrderRelationship conditionalOrderRelationship = conditionalOrdersData.getConditionalOrderRelationship(item);
                if (conditionalOrderRelationship != null) {
                    switch (conditionalOrderRelationship.getType()) {
                        case ONE_CANCELS_OTHER:
                            text = "OCO";
                            break;
                        case ONE_TRIGGERS_OTHER:
                            text = "OTO";
                            break;
                    }
                }
                setText(text);
            }
        };
    }
}
