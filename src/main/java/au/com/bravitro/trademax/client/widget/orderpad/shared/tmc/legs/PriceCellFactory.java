/*
 * Makes a new PriceCell on every call, which gives the price column spinner cells that write their
 * edits back to the row.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.legs;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class PriceCellFactory implements Callback<TableColumn<LegRow, LegRow>, TableCell<LegRow, LegRow>> {

	@Override
	public TableCell<LegRow, LegRow> call(TableColumn<LegRow, LegRow> tableColumn) {
		return new PriceCell();
	}

}
