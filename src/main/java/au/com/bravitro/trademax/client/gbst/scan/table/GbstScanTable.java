/*
 * Base table for scan results of any row type T, linking rows to order placement and account
 * selection through an EventBus. A selection listener keeps selectionDetailsProperty in step with
 * the selected row, using the subclass's getSelectionDetails. The context menu reads that property
 * to post a place-order event, while a double-click reads the clicked row directly and posts a
 * select-account event. setScanResult replaces the rows and applies the subclass's default sort.
 * The four totals properties mirror the header position and width of the columns given to
 * configureTotalsColumns.
 */
package au.com.bravitro.trademax.client.gbst.scan.table;

import au.com.bravitro.trademax.client.domain.gbst.GbstScanResultProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.gbst.event.GbstPlaceOrderEvent;
import au.com.bravitro.trademax.client.gbst.event.GbstSelectAccountEvent;
import au.com.bravitro.trademax.client.gbst.scan.GbstScanSelectionDetails;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import com.google.common.eventbus.EventBus;

import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;

public abstract class GbstScanTable<T> extends MyTableView<T> {

	private final EventBus eventBus;
	private Property<GbstScanResultProxy<T>> scanResultProperty = new SimpleObjectProperty<>();
	private final Property<GbstScanSelectionDetails> selectionDetailsProperty = new SimpleObjectProperty<>();
	/**
	 * These start at 0.0 and change only once configureTotalsColumns registers a listener for the
	 * matching column.
	 */
	private DoubleProperty totalUnitsX = new SimpleDoubleProperty(0.0);
	private DoubleProperty totalUnitsWidth = new SimpleDoubleProperty(0.0);
	private DoubleProperty totalChessUnitsX = new SimpleDoubleProperty(0.0);
	private DoubleProperty totalChessUnitsWidth = new SimpleDoubleProperty(0.0);

	public GbstScanTable(EventBus eventBus) {
		this.eventBus = eventBus;

		// A cleared selection sets the details to null, and placeOrder then posts nothing.
		getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				selectionDetailsProperty.setValue(getSelectionDetails(newValue));
			} else {
				selectionDetailsProperty.setValue(null);
			}
		});

		// Double-clicking a row selects the row's account
		setRowFactory(tableView -> {
			TableRow<T> tableRow = new TableRow<>();
			tableRow.setOnMouseClicked(event -> {
				// Only exactly two clicks count: a third click in the same sequence reports a
				// count of 3 and posts nothing. Empty rows have a null item and are skipped below.
				if (event.getClickCount() == 2) {
					T item = tableRow.itemProperty().get();
					if (item == null) {
						return;
					}
					GbstScanSelectionDetails selectionDetails = getSelectionDetails(item);
					// Rows whose details carry no account id post no event.
					if (selectionDetails != null && selectionDetails.getAccountId() != null) {
						eventBus.post(new GbstSelectAccountEvent(selectionDetails.getAccountId()));
					}
				}
			});
			return tableRow;
		});

		MenuItem placeBuy = new MenuItem("Place Buy Order");
		placeBuy.setOnAction(event -> placeOrder(SideTypeProxy.BUY));

		MenuItem placeSell = new MenuItem("Place Sell Order");
		placeSell.setOnAction(event -> placeOrder(SideTypeProxy.SELL));

		setContextMenu(new ContextMenu(placeBuy, placeSell));
	}

	private void placeOrder(SideTypeProxy side) {
		// This uses the details of the currently selected row, not the row under the mouse. The
		// table itself is passed as the event's last argument.
		GbstScanSelectionDetails details = selectionDetailsProperty.getValue();
		if (details != null) {
			eventBus.post(new GbstPlaceOrderEvent(details.getAccountId(),
					details.getExchangeCode(),
					details.getSecurityCode(),
					side,
					details.getUnits(),
					this));
		}
	}

	abstract GbstScanSelectionDetails getSelectionDetails(T listItem);

	public abstract List<TableColumn<T, ?>> getDefaultSortOrder();

	/**
	 * Either argument may be null, and the properties for a null column stay at 0.0.
	 */
	void configureTotalsColumns(TableColumn<T, ?> totalUnitsColumn, TableColumn<T, ?> chessUnitsColumn) {
		if (totalUnitsColumn != null) {
			addColumnHeaderBoundsListener(totalUnitsColumn, (observable, oldBounds, newBounds) -> {
				// The new bounds are converted with sceneToLocal, so X is relative to this table,
				// while the width is taken unconverted.
				totalUnitsX.setValue(sceneToLocal(newBounds).getMinX());
				totalUnitsWidth.setValue(newBounds.getWidth());
			});
		}
		if (chessUnitsColumn != null) {
			addColumnHeaderBoundsListener(chessUnitsColumn, (observable, oldBounds, newBounds) -> {
				totalChessUnitsX.setValue(sceneToLocal(newBounds).getMinX());
				totalChessUnitsWidth.setValue(newBounds.getWidth());
			});
		}
	}

	public void clear() {
		getItems().clear();
		setScanResult(null);
	}

	public void setScanResult(GbstScanResultProxy<T> scanResult) {
		// The result property is set before the items change, so its listeners fire while the
		// previous rows are still present.
		scanResultProperty.setValue(scanResult);
		if (scanResult != null) {
			getItems().setAll(scanResult.getResults());
			// This runs after the items are replaced, so each new result is sorted by the subclass
			// default and any sort the user applied to the previous result is discarded.
			getSortOrder().setAll(getDefaultSortOrder());
		} else {
			getItems().clear();
		}
	}

	public Property<GbstScanResultProxy<T>> scanResultProperty() {
		return scanResultProperty;
	}

	public Property<GbstScanSelectionDetails> selectionDetailsProperty() {
		return selectionDetailsProperty;
	}

	public DoubleProperty totalUnitsXProperty() {
		return totalUnitsX;
	}

	public DoubleProperty totalUnitsWidthProperty() {
		return totalUnitsWidth;
	}

	public DoubleProperty totalChessUnitsXProperty() {
		return totalChessUnitsX;
	}

	public DoubleProperty totalChessUnitsWidthProperty() {
		return totalChessUnitsWidth;
	}
}
