/*
 * Supplies table cells that show a conditional order's offset as text formatted according to its
 * offset type. Steps and points use the two-decimal patterns defined here, while percent and value
 * use shared formats from Formats. A null offset type, or a type not listed in the switch, leaves
 * the cell text empty.
 */
package au.com.bravitro.trademax.client.widget.conditional.cell;

import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.ConditionalOrderOffsetType;
import au.com.bravitro.trademax.client.conditional.ClientConditionalOrder.OffsetTypeAndValue;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.format.Formats;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class OffsetTypeAndValueCellFactory<T>
		implements
		Callback<TableColumn<T, ClientConditionalOrder.OffsetTypeAndValue>, TableCell<T, ClientConditionalOrder.OffsetTypeAndValue>> {

	/**
	 * Both patterns give grouped thousands, two fixed decimals and a literal unit; in an English
	 * locale, 1234.5 formats as 1,234.50 steps or 1,234.50 points.
	 */
	private static final NumberFormat STEPS_FORMAT = new DecimalFormat("#,##0.00 'steps'");
	private static final NumberFormat POINTS_FORMAT = new DecimalFormat("#,##0.00 'points'");

	public TableCell<T, ClientConditionalOrder.OffsetTypeAndValue> call(
			TableColumn<T, ClientConditionalOrder.OffsetTypeAndValue> tableColumn) {
		return new AbstractTableCell<T, ClientConditionalOrder.OffsetTypeAndValue>() {
			@Override
			protected void updateItemNotEmpty(@Nonnull OffsetTypeAndValue offsetTypeAndValue) {
				// Type and value are each read once from their properties, and the value is passed
				// unchanged to Formats.formatNumber with the chosen format.
				ConditionalOrderOffsetType offsetType = offsetTypeAndValue.offsetTypeProperty().getValue();
				BigDecimal value = offsetTypeAndValue.offsetValueProperty().getValue();
				if (offsetType != null) {
					switch (offsetType) {
					case PRICE_STEPS:
						setText(Formats.formatNumber(value, STEPS_FORMAT));
						break;
					case POINTS:
						setText(Formats.formatNumber(value, POINTS_FORMAT));
						break;
					case PERCENT:
						setText(Formats.formatNumber(value, Formats.PERCENTAGE_FORMAT_2DP));
						break;
					case VALUE:
						setText(Formats.formatNumber(value, Formats.VALUE_FORMAT_2DP));
						break;
                    // Any offset type not listed above clears the text, as a null type does.
                    default:
                        setText(null);
                        break;
				    }
				} else {
					setText(null);
				}
			}
		};
	}
}
