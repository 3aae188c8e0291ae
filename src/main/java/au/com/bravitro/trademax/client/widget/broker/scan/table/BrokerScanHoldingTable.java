/*
 * Builds a JavaFX table of holding rows after bindRootUi has run, which must come first because
 * configureTable dereferences @FXML column fields that this class never assigns. Each column reads
 * a property of its row proxy. The four unit columns use the no-argument BigDecimal cell factory,
 * average price and market value use the default-locale currency format, and the text columns keep
 * default cells. Two header-bounds listeners follow the available-units and registered-units
 * headers and publish each header's table-local x and width through four DoubleProperty accessors
 * for callers to bind. No default sort order is set here, unlike the contract-note table.
 */
package au.com.bravitro.trademax.client.widget.broker.scan.table;

import au.com.bravitro.trademax.client.domain.broker.BrokerHoldingEnquiryProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerScanResultProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.text.NumberFormat;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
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

public class BrokerScanHoldingTable extends MyTableView<BrokerHoldingEnquiryProxy> {

	@FXML
	TableColumn<BrokerHoldingEnquiryProxy, String> securityCodeColumn;
	/**
	 * Typed as String, so the default column comparator sorts account numbers as text: "100" sorts
	 * before "20".
	 */
	@FXML
	TableColumn<BrokerHoldingEnquiryProxy, String> accountNoColumn;
	@FXML
	TableColumn<BrokerHoldingEnquiryProxy, String> accountNameColumn;
	@FXML
	TableColumn<BrokerHoldingEnquiryProxy, String> adviserColumn;
	@FXML
	TableColumn<BrokerHoldingEnquiryProxy, String> exchangeCodeColumn;
	@FXML
	TableColumn<BrokerHoldingEnquiryProxy, BigDecimal> availableUnitsColumn;
	@FXML
	TableColumn<BrokerHoldingEnquiryProxy, BigDecimal> registeredUnitsColumn;
	@FXML
	TableColumn<BrokerHoldingEnquiryProxy, BigDecimal> reservedUnitsColumn;
	@FXML
	TableColumn<BrokerHoldingEnquiryProxy, BigDecimal> portfolioUnitsColumn;
	@FXML
	TableColumn<BrokerHoldingEnquiryProxy, BigDecimal> averagePriceColumn;
	@FXML
	TableColumn<BrokerHoldingEnquiryProxy, BigDecimal> marketValueColumn;
	@FXML
	TableColumn<BrokerHoldingEnquiryProxy, String> HINColumn;

	/**
	 * Caller-attached scan result, only stored and returned; the column wiring never reads it.
	 */
	private BrokerScanResultProxy result;

	/**
	 * X and width of the available-units header, then the same pair for the registered-units
	 * header. All four start at 0 and change only when the constructor's listeners fire.
	 */
	private DoubleProperty totalUnitsX = new SimpleDoubleProperty(0);
	private DoubleProperty totalUnitsWidth = new SimpleDoubleProperty(0);
	private DoubleProperty registeredUnitsX = new SimpleDoubleProperty(0);
	private DoubleProperty registeredUnitsWidth = new SimpleDoubleProperty(0);

	public BrokerScanHoldingTable() {
		// Must stay first, because configureTable below dereferences the column fields.
		FXBinder.bindRootUi(this);
		configureTable();

		// add listeners to availableUnitsColumn and registeredUnitsColumn so can update x position and width of the total labels
		addColumnHeaderBoundsListener(availableUnitsColumn, new ChangeListener<Bounds>() {
			@Override
			public void changed(ObservableValue<? extends Bounds> observableValue, Bounds bounds, Bounds newBounds) {
				// Scene bounds are converted with sceneToLocal to get x inside this table, and the
				// width is copied as is. Each listener writes only its own pair, so resizing one
				// column changes the other pair only if that other header also moves as a result.
				totalUnitsX.setValue(sceneToLocal(newBounds).getMinX());
				totalUnitsWidth.setValue(newBounds.getWidth());
			}
		});
		// A separate listener lets the registered-units pair track its own column independently of
		// the available-units pair.
		addColumnHeaderBoundsListener(registeredUnitsColumn, new ChangeListener<Bounds>() {
			@Override
			public void changed(ObservableValue<? extends Bounds> observableValue, Bounds bounds, Bounds newBounds) {
				registeredUnitsX.setValue(sceneToLocal(newBounds).getMinX());
				registeredUnitsWidth.setValue(newBounds.getWidth());
			}
		});
	}

	/**
	 * Behaves like the contract-note table: every row created, empty ones included, gets this one
	 * handler with the row as event source, and null restores the table's default rows.
	 */
	public void setTableRowOnMouseClicked(final EventHandler<MouseEvent> eventHandler) {
		if (eventHandler == null) {
			setRowFactory(null);
		} else {
			setRowFactory(new Callback<TableView<BrokerHoldingEnquiryProxy>, TableRow<BrokerHoldingEnquiryProxy>>() {
				@Override
				public TableRow<BrokerHoldingEnquiryProxy> call(TableView<BrokerHoldingEnquiryProxy> tableView) {
					TableRow<BrokerHoldingEnquiryProxy> row = new TableRow<BrokerHoldingEnquiryProxy>();
					row.setOnMouseClicked(eventHandler);
					return row;
				}
			});
		}
	}

	/**
	 * Each accessor returns the live property itself, so callers bind to it rather than reading a
	 * value once.
	 */
	public DoubleProperty totalUnitsXProperty() {
		return totalUnitsX;
	}

	public DoubleProperty totalUnitsWidthProperty() {
		return totalUnitsWidth;
	}

	public DoubleProperty registeredUnitsXProperty() {
		return registeredUnitsX;
	}

	public DoubleProperty registeredUnitsWidthProperty() {
		return registeredUnitsWidth;
	}

	/**
	 * Wires every column to the proxy property it displays and chooses its cell formatting. It
	 * ends by disabling column reordering, which happens here rather than directly in the
	 * constructor.
	 */
	private void configureTable() {
		accountNoColumn.setCellValueFactory(new ObservableValueFactory<BrokerHoldingEnquiryProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerHoldingEnquiryProxy value) {
				return value.accountNumberProperty();
			}
		});
		accountNameColumn.setCellValueFactory(new ObservableValueFactory<BrokerHoldingEnquiryProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerHoldingEnquiryProxy value) {
				return value.accountNameProperty();
			}
		});
		adviserColumn.setCellValueFactory(new ObservableValueFactory<BrokerHoldingEnquiryProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerHoldingEnquiryProxy value) {
				return value.adviserCodeProperty();
			}
		});
		securityCodeColumn.setCellValueFactory(new ObservableValueFactory<BrokerHoldingEnquiryProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerHoldingEnquiryProxy value) {
				return value.securityCodeProperty();
			}
		});
		exchangeCodeColumn.setCellValueFactory(new ObservableValueFactory<BrokerHoldingEnquiryProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerHoldingEnquiryProxy value) {
				return value.exchangeCodeProperty();
			}
		});
		// Available units read availableUnitsProperty, and the no-argument BigDecimalCellFactory
		// then applies its own default format rather than a currency format.
		availableUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerHoldingEnquiryProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(BrokerHoldingEnquiryProxy value) {
				return value.availableUnitsProperty();
			}
		});
		availableUnitsColumn.setCellFactory(new BigDecimalCellFactory());
		registeredUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerHoldingEnquiryProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(BrokerHoldingEnquiryProxy value) {
				return value.registeredUnitsProperty();
			}
		});
		registeredUnitsColumn.setCellFactory(new BigDecimalCellFactory());
		reservedUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerHoldingEnquiryProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(BrokerHoldingEnquiryProxy value) {
				return value.reservedUnitsProperty();
			}
		});
		reservedUnitsColumn.setCellFactory(new BigDecimalCellFactory());
		// The portfolio units column is backed by otherUnitsProperty, so a change to either name
		// has to keep this pairing.
		portfolioUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerHoldingEnquiryProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(BrokerHoldingEnquiryProxy value) {
				return value.otherUnitsProperty();
			}
		});
		portfolioUnitsColumn.setCellFactory(new BigDecimalCellFactory());
		averagePriceColumn.setCellValueFactory(new ObservableValueFactory<BrokerHoldingEnquiryProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(BrokerHoldingEnquiryProxy value) {
				return value.averagePriceProperty();
			}
		});
		// Average price and market value each get their own currency NumberFormat from the JVM
		// default locale, so their symbol and separators follow that locale.
		averagePriceColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
		marketValueColumn.setCellValueFactory(new ObservableValueFactory<BrokerHoldingEnquiryProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(BrokerHoldingEnquiryProxy value) {
				return value.marketValueProperty();
			}
		});
		marketValueColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
		// HIN has no cell factory, so it shows the property's text in a default cell.
		HINColumn.setCellValueFactory(new ObservableValueFactory<BrokerHoldingEnquiryProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerHoldingEnquiryProxy value) {
				return value.hinProperty();
			}
		});
		// Runs after all columns are wired and before the constructor adds the header listeners.
		disableColumnReordering();
	}

	/**
	 * Returns what setResult last stored, or null if nothing was set.
	 */
	public BrokerScanResultProxy getResult() {
		return result;
	}

	/**
	 * Keeps the reference as given; the table's rows and header properties are not touched.
	 */
	public void setResult(BrokerScanResultProxy result) {
		this.result = result;
	}


}
