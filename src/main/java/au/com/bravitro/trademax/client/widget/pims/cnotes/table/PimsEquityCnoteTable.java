/*
 * Shows equity contract note rows in a table, one proxy per row, with each column tied to one
 * observable property of that proxy. The constructor first has FXBinder bind this instance as its
 * UI root. Then configureColumns gives every column a cell value factory and, for dates, units,
 * buy/sell and money, a cell factory that sets how the value is drawn. Because each factory
 * returns the proxy's property itself rather than its current value, a cell can follow later
 * changes. Columns with no cell factory use JavaFX's default cell, which shows the value's
 * toString text.
 */
package au.com.bravitro.trademax.client.widget.pims.cnotes.table;

import au.com.bravitro.trademax.client.domain.pims.PimsEquityCnoteProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class PimsEquityCnoteTable extends MyTableView<PimsEquityCnoteProxy> {
	/**
	 * None of these column fields is assigned in this class; they are left for FXML injection,
	 * which is matched by fx:id to the field name, so any field without a matching element stays
	 * null.
	 */
	@FXML
	private TableColumn<PimsEquityCnoteProxy, Date> equityTradeDateColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, Date> equityContractDateColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, Date> equitySettlementDateColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, Date> equityAsAtDateColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, Long> equityContractNumberColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, String> equityContractTypeColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, String> equityContractStatusColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, Integer> equityContractUnitsColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, Integer> equityUnsettledUnitsColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, String> equitySecurityCodeColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, String> equityMarketCodeColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, String> equityCurrencyCodeColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, BigDecimal> equityAveragePriceColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, BigDecimal> equityNetAveragePriceColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, BigDecimal> equityConsiderationColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, BigDecimal> equityBrokerageColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, String> equityBrokerageScheduleColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, BigDecimal> equityApplicationMoneyColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, BigDecimal> equityOrderFeeColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, BigDecimal> equityMiscChargesColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, BigDecimal> equityTotalTaxColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, BigDecimal> equityNettColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, BigDecimal> equityUnsettledAmountColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, String> equityOrderNumberColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, String> equityTransactionBasisColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, Long> equityReversedContractNumberColumn;
	@FXML
	private TableColumn<PimsEquityCnoteProxy, String> equityCommentsColumn;

	/**
	 * Every dollar column below shares this one instance. The pattern gives a dollar sign, comma
	 * grouping and exactly two decimals, so 1234567.891 shows as $1,234,567.89 and -12.5 as
	 * -$12.50.
	 */
	private static DecimalFormat DOLLAR_FORMAT = new DecimalFormat("$#,##0.00");

	public PimsEquityCnoteTable() {
		// This call must come before configureColumns, because that method dereferences every
		// @FXML column field. If the binding has not filled a field, the first setCellValueFactory
		// call on it throws a NullPointerException.
		FXBinder.bindRootUi(this);
		configureColumns();
	}

	private void configureColumns() {
		// The four date columns (trade, contract, settlement and as-at) all use the same pattern:
		// two-digit day, short month name and four-digit year.
		equityTradeDateColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, Date>() {

			@Override
			protected ObservableValue<Date> getObservableValue(PimsEquityCnoteProxy value) {
				return value.tradeDateProperty();
			}
		});
		// The raw Callback cast turns off compile-time checking of DateCellFactory's generic types
		// against this Date column.
		equityTradeDateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));

		equityContractDateColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, Date>() {

			@Override
			protected ObservableValue<Date> getObservableValue(PimsEquityCnoteProxy value) {
				return value.contractDateProperty();
			}
		});
		equityContractDateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));

		equitySettlementDateColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, Date>() {

			@Override
			protected ObservableValue<Date> getObservableValue(PimsEquityCnoteProxy value) {
				return value.settlementDateProperty();
			}
		});
		equitySettlementDateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));

		equityAsAtDateColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, Date>() {

			@Override
			protected ObservableValue<Date> getObservableValue(PimsEquityCnoteProxy value) {
				return value.asAtDateProperty();
			}
		});
		equityAsAtDateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));

		// No cell factory is set here, so the default cell prints the Long's toString without
		// grouping, e.g. 1234567 rather than 1,234,567.
		equityContractNumberColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, Long>() {

			@Override
			protected ObservableValue<Long> getObservableValue(PimsEquityCnoteProxy value) {
				return value.contractNumberProperty();
			}
		});

		equityContractTypeColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityCnoteProxy value) {
				return value.contractTypeProperty();
			}
		});
		// Contract type is a String drawn by BuySellCellFactory rather than as plain text. The raw
		// cast again skips generic type checks.
		equityContractTypeColumn.setCellFactory((Callback) new BuySellCellFactory());

		equityContractStatusColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityCnoteProxy value) {
				return value.contractStatusProperty();
			}
		});

		equityContractUnitsColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, Integer>() {

			@Override
			protected ObservableValue<Integer> getObservableValue(PimsEquityCnoteProxy value) {
				return value.contractUnitsProperty();
			}
		});
		// Both unit columns use IntegerCellFactory. The status, security, market and currency code
		// columns set between and after them keep the default text cell.
		equityContractUnitsColumn.setCellFactory((Callback) new IntegerCellFactory());

		equityUnsettledUnitsColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, Integer>() {

			@Override
			protected ObservableValue<Integer> getObservableValue(PimsEquityCnoteProxy value) {
				return value.unsettledUnitsProperty();
			}
		});
		equityUnsettledUnitsColumn.setCellFactory((Callback) new IntegerCellFactory());

		equitySecurityCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityCnoteProxy value) {
				return value.securityCodeProperty();
			}
		});

		equityMarketCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityCnoteProxy value) {
				return value.marketCodeProperty();
			}
		});

		equityCurrencyCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityCnoteProxy value) {
				return value.currencyCodeProperty();
			}
		});

		equityAveragePriceColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsEquityCnoteProxy value) {
				return value.averagePriceProperty();
			}
		});
		// Money values go through BigDecimalCellFactory with DOLLAR_FORMAT, so an average price of
		// 2.5 shows as $2.50. Unlike the date, integer and buy/sell factories, these calls need no
		// raw cast.
		equityAveragePriceColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		equityNetAveragePriceColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsEquityCnoteProxy value) {
				return value.netAveragePriceProperty();
			}
		});
		// Net average price uses the no-argument BigDecimalCellFactory, so its text follows that
		// factory's own default rather than DOLLAR_FORMAT, unlike the average price column above.
		equityNetAveragePriceColumn.setCellFactory(new BigDecimalCellFactory());

		equityConsiderationColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsEquityCnoteProxy value) {
				return value.considerationProperty();
			}
		});
		equityConsiderationColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		equityBrokerageColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsEquityCnoteProxy value) {
				return value.brokerageProperty();
			}
		});
		equityBrokerageColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		equityBrokerageScheduleColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityCnoteProxy value) {
				return value.brokerageScheduleProperty();
			}
		});

		equityApplicationMoneyColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsEquityCnoteProxy value) {
				return value.applicationMoneyProperty();
			}
		});
		equityApplicationMoneyColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		equityOrderFeeColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsEquityCnoteProxy value) {
				return value.orderFeeProperty();
			}
		});
		equityOrderFeeColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		equityMiscChargesColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsEquityCnoteProxy value) {
				return value.miscChargesProperty();
			}
		});
		equityMiscChargesColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		equityTotalTaxColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsEquityCnoteProxy value) {
				return value.totalTaxProperty();
			}
		});
		equityTotalTaxColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		equityNettColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsEquityCnoteProxy value) {
				return value.nettProperty();
			}
		});
		equityNettColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		equityUnsettledAmountColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsEquityCnoteProxy value) {
				return value.unsettledAmountProperty();
			}
		});
		equityUnsettledAmountColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		equityOrderNumberColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityCnoteProxy value) {
				return value.orderNumberProperty();
			}
		});

		equityTransactionBasisColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityCnoteProxy value) {
				return value.transactionBasisProperty();
			}
		});

		// Like the contract number, the reversed contract number has no cell factory and shows as
		// plain Long text. With the default cell, a row whose property holds null shows an empty
		// cell.
		equityReversedContractNumberColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, Long>() {

			@Override
			protected ObservableValue<Long> getObservableValue(PimsEquityCnoteProxy value) {
				return value.reversedContractNumberProperty();
			}
		});

		// Comments, like order number, transaction basis and brokerage schedule, is a String
		// column left on the default text cell.
		equityCommentsColumn.setCellValueFactory(new ObservableValueFactory<PimsEquityCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsEquityCnoteProxy value) {
				return value.commentsProperty();
			}
		});

	}
}
