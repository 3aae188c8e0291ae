/*
 * Shows a broker's unsettled sell transactions in a table. The constructor first calls
 * FXBinder.createAndBindUi, which returns the root node and must fill the @FXML table and column
 * fields, because the very next statements dereference them. Each column is then given a cell
 * value factory that returns one property of the row's BrokerUnsettledSellsProxy. Cell factories
 * are installed last to format integers, currency and buy/sell codes. asNode hands out the root
 * node returned by the binder.
 */
package au.com.bravitro.trademax.client.widget.broker.financials;

import au.com.bravitro.trademax.client.domain.broker.BrokerUnsettledSellsProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.IntegerCellValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.fxmvp.IsNode;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import java.math.BigDecimal;
import java.text.NumberFormat;

import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class UnsettledSellsView implements IsNode {

	/**
	 * None of these fields has an initialiser, so each must be set by createAndBindUi before the
	 * constructor reads it, or construction fails with a NullPointerException.
	 */
	@FXML
	TableView<BrokerUnsettledSellsProxy> unsettledSellsTableView;
	@FXML
	TableColumn<BrokerUnsettledSellsProxy, String> referenceColumn;
	@FXML
	TableColumn<BrokerUnsettledSellsProxy, String> securityColumn;
	@FXML
	TableColumn<BrokerUnsettledSellsProxy, String> exchColumn;

	@FXML
	private TableColumn<BrokerUnsettledSellsProxy, String> buySellColumn;

	@FXML
	TableColumn<BrokerUnsettledSellsProxy, String> settlementDateColumn;

	@FXML
	TableColumn<BrokerUnsettledSellsProxy, Integer> unitsColumn;

	@FXML
	TableColumn<BrokerUnsettledSellsProxy, Integer> openUnitsColumn;

	@FXML
	TableColumn<BrokerUnsettledSellsProxy, BigDecimal> openUnitsValueColumn;

	private Parent node;

	public UnsettledSellsView() {
		// This must stay the first statement, because every later line uses the injected table and
		// column fields.
		node = FXBinder.createAndBindUi(this);
		// The raw Callback cast lets the shared policy instance be assigned whatever its declared
		// generic type is; the check is skipped at compile time.
		unsettledSellsTableView
				.setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());

		// Each factory returns the proxy's own observable property rather than a copied value, so
		// a cell follows later changes to that row.
		referenceColumn
				.setCellValueFactory(new ObservableValueFactory<BrokerUnsettledSellsProxy, String>() {

					@Override
					protected ObservableValue<String> getObservableValue(
							BrokerUnsettledSellsProxy value) {
						return value.txnReferenceNoProperty();
					}
				});

		securityColumn
				.setCellValueFactory(new ObservableValueFactory<BrokerUnsettledSellsProxy, String>() {

					@Override
					protected ObservableValue<String> getObservableValue(
							BrokerUnsettledSellsProxy value) {
						return value.securityCodeProperty();

					}
				});

		exchColumn
				.setCellValueFactory(new ObservableValueFactory<BrokerUnsettledSellsProxy, String>() {

					@Override
					protected ObservableValue<String> getObservableValue(
							BrokerUnsettledSellsProxy value) {
						return value.exchCodeProperty();
					}
				});

		buySellColumn
				.setCellValueFactory(new ObservableValueFactory<BrokerUnsettledSellsProxy, String>() {

					@Override
					protected ObservableValue<String> getObservableValue(
							BrokerUnsettledSellsProxy value) {
						return (ObservableValue<String>) value
								.buySellCodeProperty();
					}
				});

		// Integer columns use IntegerCellValueFactory, whose hook returns an
		// ObservableIntegerValue instead of an ObservableValue<Integer>.
		unitsColumn
				.setCellValueFactory(new IntegerCellValueFactory<BrokerUnsettledSellsProxy>() {

					@Override
					protected ObservableIntegerValue getObservableValue(
							BrokerUnsettledSellsProxy value) {
						return value.unitsProperty();
					}
				});

		// The settlement date is a String property, so this column sorts by text rather than by
		// date.
		settlementDateColumn
				.setCellValueFactory(new ObservableValueFactory<BrokerUnsettledSellsProxy, String>() {

					@Override
					protected ObservableValue<String> getObservableValue(
							BrokerUnsettledSellsProxy value) {
						return value.settlementDateProperty();
					}
				});

		openUnitsColumn
				.setCellValueFactory(new IntegerCellValueFactory<BrokerUnsettledSellsProxy>() {
					@Override
					protected ObservableIntegerValue getObservableValue(
							BrokerUnsettledSellsProxy value) {
						return value.openUnitsProperty();
					}
				});

		openUnitsValueColumn
				.setCellValueFactory(new ObservableValueFactory<BrokerUnsettledSellsProxy, BigDecimal>() {
					@Override
					protected ObservableValue<BigDecimal> getObservableValue(
							BrokerUnsettledSellsProxy value) {
						return value.openValueProperty();
					}
				});

		// The currency format comes from the default locale; for example, 1234.5 shows as
		// "$1,234.50" under an Australian locale.
		openUnitsValueColumn.setCellFactory(new BigDecimalCellFactory(
				NumberFormat.getCurrencyInstance()));

		// Raw Callback casts are used because these factories are not declared with the column's
		// row and value types.
		unitsColumn.setCellFactory((Callback) new IntegerCellFactory());
		openUnitsColumn.setCellFactory((Callback) new IntegerCellFactory());
		buySellColumn.setCellFactory((Callback) new BuySellCellFactory());

	}

	@Override
	public Node asNode() {
		// The same root node is returned on every call; no new UI is built here.
		return node;
	}

}
