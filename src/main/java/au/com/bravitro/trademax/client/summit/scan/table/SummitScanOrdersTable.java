/*
 * Shows the orders of one scan result as a JavaFX table whose columns are declared in FXML. The
 * constructor calls FXBinder.bindRootUi(this) before configureColumns, because configureColumns
 * uses the @FXML column fields. configureColumns maps each row proxy to a value for each column
 * and attaches formatting cell factories. setScanResult swaps the rows in. A header-bounds
 * listener keeps the quantity column header's x position and width in two public properties that
 * other nodes can bind to.
 */
package au.com.bravitro.trademax.client.summit.scan.table;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanOrderProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitScanResultProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.StringCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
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

public class SummitScanOrdersTable extends MyTableView<SummitScanOrderProxy> {

	/**
	 * DOLLAR_FORMAT shows 1234.5 as "$1,234.50". QUANTITY_FORMAT drops decimals and groups
	 * thousands, so 1234567 shows as "1,234,567" and 2.5 rounds half-even to "2".
	 */
	private static final DecimalFormat DOLLAR_FORMAT = new DecimalFormat("$#,##0.00");
	private static final DecimalFormat QUANTITY_FORMAT = new DecimalFormat("#,##0");;

	@FXML
	private TableColumn<SummitScanOrderProxy, Integer> id;

	@FXML
	private TableColumn<SummitScanOrderProxy, String> accountId;

	@FXML
	private TableColumn<SummitScanOrderProxy, String> accountName;

	@FXML
	private TableColumn<SummitScanOrderProxy, String> exchangeCode;

	@FXML
	private TableColumn<SummitScanOrderProxy, String> securityCode;

	@FXML
	private TableColumn<SummitScanOrderProxy, Date> orderTime;

	@FXML
	private TableColumn<SummitScanOrderProxy, String> status;

	@FXML
	private TableColumn<SummitScanOrderProxy, String> side;

	@FXML
	private TableColumn<SummitScanOrderProxy, BigDecimal> price;

	@FXML
	private TableColumn<SummitScanOrderProxy, BigDecimal> quantity;

	@FXML
	private TableColumn<SummitScanOrderProxy, BigDecimal> value;

	@FXML
	private TableColumn<SummitScanOrderProxy, String> reference;

	/**
	 * Holds the whole result object so getScanResult can hand it back. The table's rows are copied
	 * from its results once, in setScanResult.
	 */
	private SummitScanResultProxy<SummitScanOrderProxy> scanResult;

	/**
	 * Holds the quantity header's x position, relative to this table, and its width. Both stay at
	 * 0.0 until the header first reports bounds.
	 */
	private DoubleProperty totalUnitsX = new SimpleDoubleProperty(0.0D);
	private DoubleProperty totalUnitsWidth = new SimpleDoubleProperty(0.0D);

	public SummitScanOrdersTable() {
		FXBinder.bindRootUi(this);

		configureColumns();

		// The new bounds go through sceneToLocal, so they are treated as scene coordinates. For
		// example, a header at scene x 420 in a table at scene x 100, with no transforms, gives
		// totalUnitsX 320.
		addColumnHeaderBoundsListener(quantity, new ChangeListener<Bounds>() {
			@Override
			public void changed(ObservableValue<? extends Bounds> observableValue, Bounds bounds, Bounds newBounds) {
				totalUnitsX.setValue(sceneToLocal(newBounds).getMinX());
				totalUnitsWidth.setValue(newBounds.getWidth());
			}
		});
	}

	public DoubleProperty totalUnitsXProperty() {
		return totalUnitsX;
	}

	public DoubleProperty totalUnitsWidthProperty() {
		return totalUnitsWidth;
	}

	/**
	 * Clears the existing rows before adding. A null result leaves the table empty, and
	 * getScanResult then returns null. Later changes to the result's collection don't appear until
	 * this method is called again.
	 */
	public void setScanResult(SummitScanResultProxy<SummitScanOrderProxy> scanResult) {
		this.scanResult = scanResult;

		getItems().clear();
		if (scanResult != null) {
			getItems().addAll(scanResult.getResults());
		}
	}

	public SummitScanResultProxy<SummitScanOrderProxy> getScanResult() {
		return scanResult;
	}

	/**
	 * Replaces any row factory already set. Every row created afterwards gets the same handler.
	 * Passing null sets the row factory to null, so rows are built without the handler.
	 */
	public void setTableRowOnMouseClicked(final EventHandler<MouseEvent> handler) {
		if (handler == null) {
			setRowFactory(null);
		} else {
			setRowFactory(new Callback<TableView<SummitScanOrderProxy>, TableRow<SummitScanOrderProxy>>() {
				@Override
				public TableRow<SummitScanOrderProxy> call(TableView<SummitScanOrderProxy> tableView) {
					TableRow<SummitScanOrderProxy> tableRow = new TableRow<SummitScanOrderProxy>();
					tableRow.setOnMouseClicked(handler);
					return tableRow;
				}
			});
		}
	}

	/**
	 * Property-backed columns return the proxy's own property, so cell text follows later changes
	 * to the proxy. accountId and value build a fresh property on each request, so they show a
	 * snapshot. Columns without a cell factory here use the table's default cell.
	 */
	private void configureColumns() {
		id.setCellValueFactory(new ObservableValueFactory<SummitScanOrderProxy, Integer>() {
			@Override
			protected ObservableValue<Integer> getObservableValue(
					SummitScanOrderProxy value) {
				return value.idProperty();
			}
		});

		accountId.setCellValueFactory(new ObservableValueFactory<SummitScanOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(SummitScanOrderProxy value) {
				AccountIdProxy accountId = value.getAccountId();
				// Returns null instead of a property when the order has no account id.
				return accountId != null ? new SimpleStringProperty(accountId.getAccountNumber()) : null;
			}
		});

		exchangeCode.setCellValueFactory(new ObservableValueFactory<SummitScanOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					SummitScanOrderProxy value) {
				return value.exchangeCodeProperty();
			}
		});

		securityCode.setCellValueFactory(new ObservableValueFactory<SummitScanOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					SummitScanOrderProxy value) {
				return value.securityCodeProperty();
			}
		});

		orderTime.setCellValueFactory(new ObservableValueFactory<SummitScanOrderProxy, Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(SummitScanOrderProxy value) {
				return value.orderTimeProperty();
			}
		});

		// The pattern puts a dot, not a colon, between minutes and seconds.
		orderTime.setCellFactory(new DateCellFactory("dd/MM/yyyy HH:mm.ss"));

		status.setCellValueFactory(new ObservableValueFactory<SummitScanOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					SummitScanOrderProxy value) {
				return value.statusProperty();
			}
		});

		side.setCellValueFactory(new ObservableValueFactory<SummitScanOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					SummitScanOrderProxy value) {
				return value.sideProperty();
			}
		});

		side.setCellFactory(new BuySellCellFactory());

		price.setCellValueFactory(new ObservableValueFactory<SummitScanOrderProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(SummitScanOrderProxy value) {
				return value.priceProperty();
			}
		});

		price.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		quantity.setCellValueFactory(new ObservableValueFactory<SummitScanOrderProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(SummitScanOrderProxy value) {
				return value.quantityProperty();
			}
		});

		quantity.setCellFactory(new BigDecimalCellFactory(QUANTITY_FORMAT));

		value.setCellValueFactory(new ObservableValueFactory<SummitScanOrderProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(
					SummitScanOrderProxy value) {
				// Computed when the cell asks for it. For example, price 2.50 times quantity 1000
				// gives 2500.00, shown as "$2,500.00".
				return new SimpleObjectProperty<BigDecimal>(value.getPrice().multiply(value.getQuantity()));
			}
		});

		value.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		reference.setCellValueFactory(new ObservableValueFactory<SummitScanOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					SummitScanOrderProxy value) {
				return value.referenceProperty();
			}
		});

		accountName.setCellValueFactory(new ObservableValueFactory<SummitScanOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					SummitScanOrderProxy value) {
				return value.accountNameProperty();
			}
		});

		accountName.setCellFactory(new StringCellFactory());
	}
}
