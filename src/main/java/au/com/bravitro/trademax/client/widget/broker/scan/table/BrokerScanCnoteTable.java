/*
 * Builds a JavaFX table of contract-note rows whose column fields are filled by bindRootUi and
 * then wired in code. Each column reads a property of its row proxy, and some columns get cells
 * that format dates, units, buy/sell and currency. The order in the constructor matters:
 * configureTable and configureSort dereference the @FXML columns, which nothing in this class
 * assigns, so bindRootUi must run first. A header-bounds listener on the units column keeps two
 * exposed properties in step with that header's position and width, so a caller can bind other
 * content to them.
 */
package au.com.bravitro.trademax.client.widget.broker.scan.table;

import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerScanResultProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Date;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

public class BrokerScanCnoteTable extends MyTableView<BrokerCnoteProxy> {

	@FXML
	TableColumn<BrokerCnoteProxy, String> adviserColumn;
	@FXML
	TableColumn<BrokerCnoteProxy, Integer> accountNoColumn;
	@FXML
	TableColumn<BrokerCnoteProxy, String> accountNameColumn;
	@FXML
	TableColumn<BrokerCnoteProxy, String> securityCodeColumn;
	@FXML
	TableColumn<BrokerCnoteProxy, String> exchangeColumn;
	@FXML
	TableColumn<BrokerCnoteProxy, String> buySellColumn;
	@FXML
	TableColumn<BrokerCnoteProxy, Integer> cnoteNoColumn;
	@FXML
	TableColumn<BrokerCnoteProxy, BigDecimal> priceColumn;
	@FXML
	TableColumn<BrokerCnoteProxy, Integer> unitsColumn;
	@FXML
	TableColumn<BrokerCnoteProxy, BigDecimal> netValueColumn;
	@FXML
	TableColumn<BrokerCnoteProxy, BigDecimal> brokerageColumn;
	@FXML
	TableColumn<BrokerCnoteProxy, Date> contractDateColumn;

	/**
	 * Scan result attached by the caller, which this class only stores and hands back;
	 * configureTable never reads it, so it has no effect on which rows are shown.
	 */
	private BrokerScanResultProxy result;

	/**
	 * Table-local x of the units header's left edge, with the header's width below it. Both stay 0
	 * until the listener in the constructor first fires, so anything bound to them starts at the
	 * left edge with zero width.
	 */
	private Property<Double> totalUnitsX = new SimpleObjectProperty<Double>(0d);
	private Property<Double> totalUnitsWidth = new SimpleObjectProperty<Double>(0d);

	public BrokerScanCnoteTable() {
		FXBinder.bindRootUi(this);
		configureTable();
		configureSort();
		disableColumnReordering();

		// add listener to unitsColumn so can update x position and width of total units label
		addColumnHeaderBoundsListener(unitsColumn, new ChangeListener<Bounds>() {
			@Override
			public void changed(ObservableValue<? extends Bounds> observableValue, Bounds bounds, Bounds newBounds) {
				// The header bounds go through sceneToLocal, so they arrive in scene coordinates.
				// Converting them gives x inside this table: a header starting at scene x 350 in
				// an unscaled table placed at scene x 50 gives 300. The width is copied without
				// conversion.
				totalUnitsX.setValue(sceneToLocal(newBounds).getMinX());
				totalUnitsWidth.setValue(newBounds.getWidth());
			}
		});
	}

	/**
	 * Returns the live property rather than its value, so a caller can bind to it and follow every
	 * later bounds change.
	 */
	public Property<Double> totalUnitsXProperty() {
		return totalUnitsX;
	}

	public Property<Double> totalUnitsWidthProperty() {
		return totalUnitsWidth;
	}

	/**
	 * Installs one shared handler on every row the table creates, including rows that hold no
	 * item, so a click on an empty row reaches the handler with a null item. The row is the event
	 * source. Passing null removes the custom factory, and the table falls back to its default
	 * rows with no click handler.
	 */
	public void setTableRowOnMouseClicked(final EventHandler<MouseEvent> eventHandler) {
		if (eventHandler == null) {
			setRowFactory(null);
		} else {
			setRowFactory(new Callback<TableView<BrokerCnoteProxy>, TableRow<BrokerCnoteProxy>>() {
				@Override
				public TableRow<BrokerCnoteProxy> call(TableView<BrokerCnoteProxy> tableView) {
					// A new row is made each time the table asks the factory for one, and every
					// such row carries the same eventHandler.
					TableRow<BrokerCnoteProxy> row = new TableRow<BrokerCnoteProxy>();
					row.setOnMouseClicked(eventHandler);
					return row;
				}
			});
		}
	}

	private void configureSort() {
		// setAll replaces the whole sort order, so contract date becomes the only sort column and
		// any earlier sort columns are dropped.
		getSortOrder().setAll(new TableColumn[] {
			contractDateColumn
		});
		// Descending on the date puts the most recent contract notes first.
		contractDateColumn.setSortType(TableColumn.SortType.DESCENDING);
	}

	private void configureTable() {
		// Each value factory returns the proxy's property object itself rather than its current
		// value, so a cell is tied to that property on its own row.
		securityCodeColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerCnoteProxy value) {
				return value.securityCodeProperty();
			}
		});
		adviserColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerCnoteProxy value) {
				return value.adviserCodeProperty();
			}
		});
		accountNoColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Integer>() {
			@Override
			protected ObservableValue<Integer> getObservableValue(BrokerCnoteProxy value) {
				return value.accountNoProperty();
			}
		});
		accountNameColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerCnoteProxy value) {
				return value.accountNameProperty();
			}
		});
		exchangeColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerCnoteProxy value) {
				return value.exchCodeProperty();
			}
		});
		buySellColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerCnoteProxy value) {
				return value.buySellDescrProperty();
			}
		});
		cnoteNoColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Integer>() {
			@Override
			protected ObservableValue<Integer> getObservableValue(BrokerCnoteProxy value) {
				return value.cnoteNumberProperty();
			}
		});
		priceColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
				return value.unitPriceProperty();
			}
		});
		unitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Integer>() {
			@Override
			protected ObservableValue<Integer> getObservableValue(BrokerCnoteProxy value) {
				return value.unitsProperty();
			}
		});
		netValueColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
				return value.netValueProperty();
			}
		});
		brokerageColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
				return value.brokerageProperty();
			}
		});
		contractDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(BrokerCnoteProxy value) {
				return value.cnoteDateProperty();
			}
		});
		// The date shows as two-digit day, two-digit month and four-digit year. Columns that get
		// no cell factory here keep the TableColumn default cell, which shows the value's text.
		contractDateColumn.setCellFactory(new DateCellFactory("dd/MM/yyyy"));
		unitsColumn.setCellFactory(new IntegerCellFactory());
		buySellColumn.setCellFactory(new BuySellCellFactory());
		// Each currency column gets its own NumberFormat built from the JVM's default locale, so
		// the currency symbol and separators follow that locale.
		netValueColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
		brokerageColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
		priceColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
	}

	/**
	 * Returns whatever setResult last stored, or null if it was never called.
	 */
	public BrokerScanResultProxy getResult() {
		return result;
	}

	/**
	 * Stores the reference as given; no rows or header properties are recomputed.
	 */
	public void setResult(BrokerScanResultProxy result) {
		this.result = result;
	}

}
