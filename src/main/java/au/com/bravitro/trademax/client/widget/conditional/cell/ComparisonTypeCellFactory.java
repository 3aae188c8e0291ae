/*
 * Supplies table cells that show a conditional order's comparison type as short text. The text
 * starts from EnumUtil's camel-case form of the constant name and is replaced for three specific
 * constants.
 */
package au.com.bravitro.trademax.client.widget.conditional.cell;

import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderComparisonType;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import com.dionglobal.trademax.common.util.EnumUtil;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class ComparisonTypeCellFactory<T> implements Callback<TableColumn<T, ClientConditionalOrder.ConditionalOrderComparisonType>, TableCell<T, ClientConditionalOrder.ConditionalOrderComparisonType>> {

    public TableCell<T, ClientConditionalOrder.ConditionalOrderComparisonType> call(TableColumn<T, ClientConditionalOrder.ConditionalOrderComparisonType> tableColumn) {
        return new AbstractTableCell<T, ConditionalOrderComparisonType>() {
            @Override
            protected void updateItemNotEmpty(@Nonnull ConditionalOrderComparisonType value) {
                // Default text for any constant the switch below does not handle.
                String text = EnumUtil.getNameAsCamelCase(value);
                switch (value) {
                // UNKNOWN shows as a blank cell and not as its name.
                case UNKNOWN:
                    text = "";
                    break;
                // The two inclusive comparisons are shown as the abbreviations LTE and GTE in
                // place of their camel-case names.
                case LESS_THAN_OR_EQUAL_TO:
                    text = "LTE";
                    break;
                case GREATER_THAN_OR_EQUAL_TO:
                    text = "GTE";
                    break;
                default:
                    break;
                }
                setText(text);
            }
        };
    }
}
