/*
 * Shows option contract note rows in a table, one proxy per row, wired the same way as the equity
 * table. FXBinder first binds this instance as its UI root. Then configureColumns gives each
 * column a cell value factory that returns a property of the row's proxy and, for units, dates,
 * buy/sell and money, a cell factory for display. Properties are returned rather than their
 * values, so cells can follow later changes.
 */
package au.com.bravitro.trademax.client.widget.pims.cnotes.table;

import au.com.bravitro.trademax.client.domain.pims.PimsOptionCnoteProxy;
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

public class PimsOptionCnoteTable extends MyTableView<PimsOptionCnoteProxy> {

	/**
	 * These fields are never assigned here; configureColumns relies on FXML injection having set
	 * every one of them before it runs.
	 */
	@FXML
	private TableColumn<PimsOptionCnoteProxy, String> optionOptionTypeColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, Integer> optionUnitsColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, String> optionUnderlyingColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, Date> optionDelMonthColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, BigDecimal> optionStrikeColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, BigDecimal> optionPriceColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, String> optionActivityColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, BigDecimal> optionMultiplierColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, BigDecimal> optionPremiumColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, BigDecimal> optionCommissionColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, BigDecimal> optionCommissionGSTColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, BigDecimal> optionFeesColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, BigDecimal> optionFeeGSTColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, Date> optionContractDateColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, String> optionContractTypeColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, String> optionSecurityCodeColumn;
	@FXML
	private TableColumn<PimsOptionCnoteProxy, BigDecimal> optionNettColumn;

	/**
	 * This is a separate instance with the same pattern as the equity table's: dollar sign, comma
	 * grouping and two decimals, so a premium of 1500 shows as $1,500.00.
	 */
	private static DecimalFormat DOLLAR_FORMAT = new DecimalFormat("$#,##0.00");

	public PimsOptionCnoteTable(){
		// This must come first, because configureColumns dereferences each column field and throws
		// a NullPointerException on any left unset.
		FXBinder.bindRootUi(this);
		configureColumns();
	}

	private void configureColumns(){
		// Option type, underlying, activity and security code have no cell factory. The default
		// cell shows their String text as is, and an empty cell for null.
		optionOptionTypeColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsOptionCnoteProxy value) {
				return value.optionTypeProperty();
			}
		});

		optionUnitsColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, Integer>() {

			@Override
			protected ObservableValue<Integer> getObservableValue(PimsOptionCnoteProxy value) {
				return value.unitsProperty();
			}
		});
		// Units use IntegerCellFactory. The raw Callback cast stops the compiler checking the
		// factory's generic types against this Integer column.
		optionUnitsColumn.setCellFactory((Callback) new IntegerCellFactory());

		optionUnderlyingColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsOptionCnoteProxy value) {
				return value.underlyingProperty();
			}
		});

		optionDelMonthColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, Date>() {

			@Override
			protected ObservableValue<Date> getObservableValue(PimsOptionCnoteProxy value) {
				return value.delMonthProperty();
			}
		});
		// The delivery month holds a full Date but is drawn with a month-and-year pattern, so rows
		// whose dates fall on different days of the same month look identical in this column.
		optionDelMonthColumn.setCellFactory((Callback) new DateCellFactory("MMM yyyy"));

		optionStrikeColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsOptionCnoteProxy value) {
				return value.strikeProperty();
			}
		});
		optionStrikeColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		optionPriceColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsOptionCnoteProxy value) {
				return value.priceProperty();
			}
		});
		optionPriceColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		optionActivityColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsOptionCnoteProxy value) {
				return value.activityProperty();
			}
		});

		optionMultiplierColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsOptionCnoteProxy value) {
				return value.multiplierProperty();
			}
		});
		// The multiplier is the only BigDecimal column here without DOLLAR_FORMAT. It uses the
		// factory's no-argument default, so its text follows that default rather than the dollar
		// pattern.
		optionMultiplierColumn.setCellFactory(new BigDecimalCellFactory());

		optionPremiumColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsOptionCnoteProxy value) {
				return value.premiumProperty();
			}
		});
		optionPremiumColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		optionCommissionColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsOptionCnoteProxy value) {
				return value.commissionProperty();
			}
		});
		optionCommissionColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		optionCommissionGSTColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsOptionCnoteProxy value) {
				return value.commissionGSTProperty();
			}
		});
		optionCommissionGSTColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		optionFeesColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsOptionCnoteProxy value) {
				return value.feesProperty();
			}
		});
		optionFeesColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		optionFeeGSTColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsOptionCnoteProxy value) {
				return value.feeGSTProperty();
			}
		});
		optionFeeGSTColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));

		optionContractDateColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, Date>() {

			@Override
			protected ObservableValue<Date> getObservableValue(PimsOptionCnoteProxy value) {
				return value.contractDateProperty();
			}
		});
		// Unlike the delivery month, the contract date keeps the day, using the same pattern as
		// the equity table's date columns.
		optionContractDateColumn.setCellFactory((Callback) new DateCellFactory("dd MMM yyyy"));

		optionContractTypeColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsOptionCnoteProxy value) {
				return value.contractTypeProperty();
			}
		});
		// Contract type is drawn by BuySellCellFactory, as in the equity table, with the same raw
		// cast.
		optionContractTypeColumn.setCellFactory((Callback) new BuySellCellFactory());

		optionSecurityCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(PimsOptionCnoteProxy value) {
				return value.securityCodeProperty();
			}
		});

		optionNettColumn.setCellValueFactory(new ObservableValueFactory<PimsOptionCnoteProxy, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(PimsOptionCnoteProxy value) {
				return value.nettProperty();
			}
		});
		// Nett is the last column configured and uses the shared dollar format, so a value of -250
		// shows as -$250.00.
		optionNettColumn.setCellFactory(new BigDecimalCellFactory(DOLLAR_FORMAT));
	}
}
