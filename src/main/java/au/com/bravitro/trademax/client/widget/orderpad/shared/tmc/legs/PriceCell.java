/*
 * Renders a leg's price as an editable spinner inside a table cell and writes what the user types
 * back into that row's price property. The cell's item is the whole LegRow, which gives both the
 * price to show and the instrument for the spinner. The spinner's disabled state follows the
 * column's editable flag. An ignore flag stops values loaded into the spinner from being written
 * straight back to the row.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.legs;

import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

public class PriceCell extends TableCell<LegRow, LegRow> {

	private final PriceSpinner spinner;

	/**
	 * Set only while updateItem loads the spinner, so the number listener can tell loading apart
	 * from user edits.
	 */
	private boolean ignore = false;

	public PriceCell() {
		spinner = new PriceSpinner();

		spinner.getNumberField().numberProperty().addListener(new ChangeListener<BigDecimal>() {

			@Override
			public void changed(ObservableValue<? extends BigDecimal> observableValue, BigDecimal oldValue, BigDecimal newValue) {
				if (ignore) {
					return;
				}
				// The row is found by the cell's index in the table's items rather than by the
				// cell item.
				int index = getIndex();
				TableView<LegRow> tableView = getTableView();
				if (tableView == null) {
					return;
				}
				List<LegRow> list = tableView.getItems();
				// Cells can be reused or detached, so an index outside the items list is skipped
				// instead of throwing.
				if (list == null || index < 0 || index >= list.size()) {
					return;
				}
				LegRow rowData = list.get(index);
				// priceProperty is declared read-only, so the value is written only if the object
				// behind it can actually be written.
				Object ov = rowData != null ? rowData.priceProperty() : null;
				if (ov instanceof WritableValue<?>) {
					@SuppressWarnings("unchecked")
					WritableValue<BigDecimal> wv = (WritableValue<BigDecimal>) ov;
					wv.setValue(newValue);
				}
			}

		});

		this.tableColumnProperty().addListener(new ChangeListener<TableColumn<LegRow, LegRow>>() {

			@Override
			public void changed(ObservableValue<? extends TableColumn<LegRow, LegRow>> observableValue, TableColumn<LegRow, LegRow> oldValue,
					TableColumn<LegRow, LegRow> newValue) {
				// Unbinding first drops the link to the previous column's editable flag before
				// binding to the new one.
				spinner.disableProperty().unbind();
				if (newValue != null) {
					spinner.disableProperty().bind(Bindings.not(newValue.editableProperty()));
				}
			}
		});
		// Covers the case where the column is already set when the cell is built, before the
		// listener can see a change.
		TableColumn<LegRow, LegRow> tableColumn = getTableColumn();
		if (tableColumn != null) {
			spinner.disableProperty().bind(Bindings.not(tableColumn.editableProperty()));
		}
	}

	@Override
	protected void updateItem(LegRow item, boolean empty) {
		super.updateItem(item, empty);

		// Whether the row has an item decides if the spinner shows, so rows without data show no
		// graphic.
		if (isRowEmpty()) {
			setGraphic(null);
		} else {
			setGraphic(spinner);
		}

		// Runs even for empty rows, clearing the spinner's number and instrument when the item is
		// null.
		setItemSilently(item);
	}

	private void setItemSilently(LegRow item) {
		try {
			ignore = true;
			spinner.setNumber(item != null ? item.priceProperty().getValue() : null);
			spinner.setInstrument(item != null ? item.getInstrument() : null);
		} finally {
			ignore = false;
		}
	}

	private boolean isRowEmpty() {
		TableRow<LegRow> tableRow = getTableRow();
		LegRow item = tableRow.getItem();
		if (item == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The empty body means the table's own edit mode never starts; typing goes straight to the
	 * spinner instead.
	 */
	public void startEdit() {
	}

}
