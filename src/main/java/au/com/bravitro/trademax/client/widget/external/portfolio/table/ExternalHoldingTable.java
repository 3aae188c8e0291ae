/*
 * Builds a JavaFX table of external holdings, with one row per ExternalHoldingProxy. The columns
 * are declared as @FXML fields and wired in code. The constructor first calls FXBinder.bindRootUi
 * on the table and then configureTable, which gives each column a cell value factory that returns
 * the matching proxy property. Numeric columns share one of two cell factories built with the same
 * number pattern: the profit and loss columns use the colored one and the other numeric columns
 * use the plain one. The text columns keep the default cell, and the cash flag is shown through a
 * read-only checkbox cell.
 */
package au.com.bravitro.trademax.client.widget.external.portfolio.table;

import au.com.bravitro.trademax.client.domain.external.portfolio.ExternalHoldingProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ReadOnlyCheckBoxCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Typed on ExternalHoldingProxy, so each cell value factory receives a proxy. Each column's second
 * type parameter must match the value type its factory returns, or the generic call will not
 * compile without a cast.
 */
public class ExternalHoldingTable extends MyTableView<ExternalHoldingProxy> {
	@FXML
	private TableColumn<ExternalHoldingProxy, String> portfolioIdColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, String> exchangeCodeColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, String> securityCodeColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> unitsColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> marketPriceColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> marketValueColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> feesValueColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> availableUnitsColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> unsettledBuyUnitsColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> unsettledSellUnitsColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> unsettledTradeValueColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> unsettledIncomeColumn;
	/**
	 * A Boolean column rather than BigDecimal, so it takes its own checkbox cell factory instead
	 * of either of the shared decimal factories.
	 */
	@FXML
	private TableColumn<ExternalHoldingProxy, Boolean> cashColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, String> currencyCodeColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> grossCostPriceColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> grossCostBasisColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> grossUnrealisedProfitLossColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> grossRealisedProfitLossColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> grossTotalProfitLossColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> nettCostPriceColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> nettCostBasisColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> nettUnrealisedProfitLossColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> nettRealisedProfitLossColumn;
	@FXML
	private TableColumn<ExternalHoldingProxy, BigDecimal> nettTotalProfitLossColumn;
	
	public ExternalHoldingTable() {
		FXBinder.bindRootUi(this);
		configureTable();
	}
	/**
	 * Runs once, from the constructor. Each column gets a cell value factory, and the numeric and
	 * cash columns also get a cell factory. Columns without a cell factory keep the default
	 * TableColumn cell, which shows the item's toString text.
	 */
	private void configureTable() {
		// By DecimalFormat rules, this pattern groups thousands with a comma and keeps at most six
		// fraction digits, dropping trailing zeros. For example, 1234.1234567 becomes 1,234.123457
		// and 1234567.50 becomes 1,234,567.5. This one factory instance is reused by every plain
		// numeric column below.
		BigDecimalCellFactory<ExternalHoldingProxy> decimalCellFactory = new BigDecimalCellFactory<>(new DecimalFormat("#,###.######"));
		// Uses the same pattern as the plain factory, so colored and plain columns show the same
		// digits. The instance is shared by the six profit and loss columns.
		ColoredBigDecimalCellFactory<ExternalHoldingProxy> rgbDecimalCellFactory = new ColoredBigDecimalCellFactory<>(new DecimalFormat("#,###.######"), null);
		
		// Portfolio ID Columm
		portfolioIdColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, String>(){
			@Override
			protected ObservableValue<String> getObservableValue(ExternalHoldingProxy value) {
				// The raw cast returns the proxy's property as ObservableValue<String> without a
				// compile-time type match. Because the cast is unchecked, the value's real type is
				// only met when the cell reads it.
				return (ObservableValue) value.portfolioIdProperty();
			}});

		// Exchange Code Columm
		exchangeCodeColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, String>(){
			@Override
			protected ObservableValue<String> getObservableValue(ExternalHoldingProxy value) {
				return (ObservableValue) value.exchangeCodeProperty();
			}});

		// Security Code Columm
		securityCodeColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, String>(){
			@Override
			protected ObservableValue<String> getObservableValue(ExternalHoldingProxy value) {
				return (ObservableValue) value.securityCodeProperty();
			}});
		
		// Units Columm
		unitsColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			// Returning the property itself, not its current value, gives the column an observable
			// to follow, so a later change to the proxy's units can reach the cell.
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.unitsProperty();
			}});
		// Cell factories are callbacks that create cells, so a single instance can serve several
		// columns. Changing its format here changes every column that shares it.
		unitsColumn.setCellFactory(decimalCellFactory);		
		
		// Market Price Columm
		marketPriceColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.marketPriceProperty();
			}});
		marketPriceColumn.setCellFactory(decimalCellFactory);
		
		// Market Value Columm
		marketValueColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.marketValueProperty();
			}});
		marketValueColumn.setCellFactory(decimalCellFactory);
		
		// Fees Value Columm
		feesValueColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.feesValueProperty();
			}});
		feesValueColumn.setCellFactory(decimalCellFactory);
		
		// Available Units Columm
		availableUnitsColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.availableUnitsProperty();
			}});
		availableUnitsColumn.setCellFactory(decimalCellFactory);
		
		// Unsettled Buy Units Columm
		unsettledBuyUnitsColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.unsettledBuyUnitsProperty();
			}});
		unsettledBuyUnitsColumn.setCellFactory(decimalCellFactory);
		
		// Unsettled Sell Units Columm
		unsettledSellUnitsColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.unsettledSellUnitsProperty();
			}});
		unsettledSellUnitsColumn.setCellFactory(decimalCellFactory);
		
		// Unsettled Trade Value Columm
		unsettledTradeValueColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.unsettledTradeValueProperty();
			}});
		unsettledTradeValueColumn.setCellFactory(decimalCellFactory);
		
		// Unsettled Income Columm
		unsettledIncomeColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.unsettledIncomeProperty();
			}});
		unsettledIncomeColumn.setCellFactory(decimalCellFactory);
		
		// Cash Columm
		cashColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, Boolean>(){
			@Override
			protected ObservableValue<Boolean> getObservableValue(ExternalHoldingProxy value) {
				return value.cashHoldingProperty();
			}});
		// The raw Callback cast fits the checkbox factory to this Boolean column without matching
		// generic types. The column stays display-only because the factory is read-only.
		cashColumn.setCellFactory((Callback) new ReadOnlyCheckBoxCellFactory()); 
		
		// Currency Code Columm
		currencyCodeColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, String>(){
			@Override
			protected ObservableValue<String> getObservableValue(ExternalHoldingProxy value) {
				// Same raw cast as the other String columns. No cell factory follows, so the
				// currency code shows as plain default text.
				return (ObservableValue) value.currencyCodeProperty();
			}});

		// Gross Average Cost Price Columm
		grossCostPriceColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.grossCostPriceProperty();
			}});
		grossCostPriceColumn.setCellFactory(decimalCellFactory);
		
		// Gross Cost Basis Columm
		grossCostBasisColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.grossCostBasisProperty();
			}});
		grossCostBasisColumn.setCellFactory(decimalCellFactory);

		// Gross Unrealised Profit Loss Columm
		grossUnrealisedProfitLossColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.grossUnrealisedProfitLossProperty();
			}});
		// Profit and loss figures go through the colored factory, so their cells can be styled
		// differently from plain numbers while keeping the same number pattern.
		grossUnrealisedProfitLossColumn.setCellFactory(rgbDecimalCellFactory);

		// Gross Realised Profit Loss Columm
		grossRealisedProfitLossColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.grossRealisedProfitLossProperty();
			}});
		grossRealisedProfitLossColumn.setCellFactory(rgbDecimalCellFactory);

		// Gross Total Profit Loss Columm
		grossTotalProfitLossColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.grossTotalProfitLossProperty();
			}});
		grossTotalProfitLossColumn.setCellFactory(rgbDecimalCellFactory);

		// Nett Average Cost Price Columm
		nettCostPriceColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.nettCostPriceProperty();
			}});
		nettCostPriceColumn.setCellFactory(decimalCellFactory);
		
		// Nett Cost Basis Columm
		nettCostBasisColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.nettCostBasisProperty();
			}});
		nettCostBasisColumn.setCellFactory(decimalCellFactory);

		// Nett Unrealised Profit Loss Columm
		nettUnrealisedProfitLossColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.nettUnrealisedProfitLossProperty();
			}});
		nettUnrealisedProfitLossColumn.setCellFactory(rgbDecimalCellFactory);

		// Nett Realised Profit Loss Columm
		nettRealisedProfitLossColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.nettRealisedProfitLossProperty();
			}});
		nettRealisedProfitLossColumn.setCellFactory(rgbDecimalCellFactory);

		// Nett Total Profit Loss Columm
		nettTotalProfitLossColumn.setCellValueFactory(new ObservableValueFactory<ExternalHoldingProxy, BigDecimal>(){
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(ExternalHoldingProxy value) {
				return value.nettTotalProfitLossProperty();
			}});
		// Last column configured. Every BigDecimal column has now been given one of the two shared
		// factories, while the three text identifier columns and the currency column keep the
		// default cell.
		nettTotalProfitLossColumn.setCellFactory(rgbDecimalCellFactory);
	}
}
