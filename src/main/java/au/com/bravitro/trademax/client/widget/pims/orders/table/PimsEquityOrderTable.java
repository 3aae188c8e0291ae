/*
 * Sets up a table of equity order proxies whose columns are declared as injected fields. The
 * constructor calls FXBinder.bindRootUi and then configureColumns. Each column gets a cell value
 * factory that returns one property of the row's PimsEquityOrderProxy. Date, integer, buy/sell and
 * decimal columns also get a formatting cell factory.
 */
package au.com.bravitro.trademax.client.widget.pims.orders.table;

import au.com.bravitro.trademax.client.domain.pims.PimsEquityOrderProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class PimsEquityOrderTable extends MyTableView<PimsEquityOrderProxy> {
	@FXML
	private TableColumn<PimsEquityOrderProxy, Date> equityOrderDateColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, String> equityOrderNumberColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, String> equityOrderTypeColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, String> equityOrderStatusColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, Integer> equityUnitsColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, String> equitySecurityCodeColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, String> equityMarketCodeColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, Integer> equityUnfilledColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, Date> equityWhenPlacedColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, String> equityLimitMethodColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, BigDecimal> equityLimitColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, String> equityOrderClassColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, String> equityOrderClassCodeColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, Date> equityExpiryDateColumn;
	@FXML
	private TableColumn<PimsEquityOrderProxy, String> equityPlacedByColumn;

	/**
	 * configureColumns dereferences every injected column, so all of them must be set by the time
	 * bindRootUi returns, or the first setCellValueFactory call throws NullPointerException.
	 */
	public PimsEquityOrderTable() {
		FXBinder.bindRootUi(this);
		configureColumns();
	}

	private void configureColumns() {
		// Returning the proxy's own property rather than a snapshot value lets the cell track
		// later changes to that row's order date.
		equityOrderDateColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(PimsEquityOrderProxy value) {
				return value.orderDateProperty();
			}
		});
		// The raw Callback cast turns off generic checking, so the cell type DateCellFactory
		// produces is not checked against this Date column when compiling; the pattern gives a
		// two-digit day, short month name and four-digit year.
		equityOrderDateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));
		
		// Columns that get no setCellFactory call, like this one, keep the JavaFX default cell,
		// which shows the value's toString text and an empty cell for null.
		equityOrderNumberColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityOrderProxy value) {
				return value.orderNumberProperty();
			}
		});
		
		equityOrderTypeColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityOrderProxy value) {
				return value.orderTypeProperty();
			}
		});
		// The order type string is drawn by BuySellCellFactory rather than by the default text
		// cell.
		equityOrderTypeColumn.setCellFactory((Callback) new BuySellCellFactory());
		
		equityOrderStatusColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityOrderProxy value) {
				return value.orderStatusProperty();
			}
		});
		
		equityUnitsColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, Integer>() {
			@Override
			protected ObservableValue<Integer> getObservableValue(PimsEquityOrderProxy value) {
				return value.unitsProperty();
			}
		});
		// Units and unfilled share IntegerCellFactory, so both integer columns look alike; each
		// column gets its own factory instance.
		equityUnitsColumn.setCellFactory((Callback) new IntegerCellFactory());
		
		equitySecurityCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityOrderProxy value) {
				return value.securityCodeProperty();
			}
		});
		
		equityMarketCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityOrderProxy value) {
				return value.marketCodeProperty();
			}
		});
		
		equityUnfilledColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, Integer>() {
			@Override
			protected ObservableValue<Integer> getObservableValue(PimsEquityOrderProxy value) {
				return value.unfilledProperty();
			}
		});
		equityUnfilledColumn.setCellFactory((Callback) new IntegerCellFactory());
		
		equityWhenPlacedColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(PimsEquityOrderProxy value) {
				return value.whenPlacedProperty();
			}
		});
		// Unlike the other date columns, this pattern adds hours (24-hour clock), minutes and
		// seconds to the day, month and year.
		equityWhenPlacedColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy HH:mm.ss"));
		
		equityLimitMethodColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityOrderProxy value) {
				return value.limitMethodProperty();
			}
		});
		
		equityLimitColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsEquityOrderProxy value) {
				return value.limitProperty();
			}
		});
		// No raw cast is needed here because the compiler accepts BigDecimalCellFactory against
		// the column's BigDecimal generics as it stands.
		equityLimitColumn.setCellFactory(new BigDecimalCellFactory());
		
		equityOrderClassColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityOrderProxy value) {
				return value.orderClassProperty();
			}
		});
		
		equityOrderClassCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityOrderProxy value) {
				return value.orderClassCodeProperty();
			}
		});
		
		equityExpiryDateColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(PimsEquityOrderProxy value) {
				return value.expiryDateProperty();
			}
		});
		// Expiry uses the same date-only pattern as the order date column.
		equityExpiryDateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));
		
		equityPlacedByColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityOrderProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityOrderProxy value) {
				return value.placedByProperty();
			}
		});
	}

}
