/*
 * Lays out the full risk array of each product in one table: product name, scanning risk, active
 * scenario, sixteen risk array values and net delta. The constructor binds the UI, sets a fixed
 * constrained resize policy and wires every column's value and cell factories once in initColumns;
 * setData then only replaces the rows. Each of the sixteen value columns reads its own position of
 * the product's risk array and draws it with a RiskArrayTableCell numbered from one.
 * getStringTableGenerator turns the same table into a string-table generator for export.
 */
package au.com.bravitro.trademax.client.widget.risk.account;

import au.com.bravitro.trademax.client.domain.risk.RiskProductResultsProxy;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;
import au.com.bravitro.trademax.client.widget.risk.shared.cells.RiskArrayTableCell;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

/**
 * Sub tab for viewing the full risk array for an account
 */
public class AccountRiskArraySubTab implements HasNode {

	@FXML
	private TableView<RiskProductResultsProxy> riskArrayTable;

	@FXML
	private TableColumn<RiskProductResultsProxy, String> productColumn;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> scanningRiskColumn;

	@FXML
	private TableColumn<RiskProductResultsProxy, Integer> activeScenarioColumn;

	/**
	 * value1Column to value16Column match risk array positions 0 to 15 in initColumns.
	 */
	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value1Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value2Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value3Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value4Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value5Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value6Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value7Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value8Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value9Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value10Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value11Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value12Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value13Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value14Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value15Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> value16Column;

	@FXML
	private TableColumn<RiskProductResultsProxy, BigDecimal> netDeltaColumn;

	private final Node node;

	public AccountRiskArraySubTab() {
		this.node = FXBinder.createAndBindUi(this);
		riskArrayTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		// Wiring runs once here, so setData only needs to swap rows.
		initColumns();
	}

	/**
	 * Sets the data for the table
	 */
	public void setData(List<RiskProductResultsProxy> data) {
		riskArrayTable.getItems().setAll(data);
	}

	/**
	 * Initialise all the columns in the table
	 */
	private void initColumns() {

		// This factory instance serves only the scanning risk column; net delta gets its own with
		// a two-decimal format.
		BigDecimalCellFactory<RiskProductResultsProxy> bigDecomalCellFactory = new BigDecimalCellFactory<>();

		productColumn.setCellValueFactory(new ObservableValueFactory<RiskProductResultsProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(RiskProductResultsProxy value) {
				// Each cell value is the proxy's own property, so the cell can follow changes to
				// it.
				return value.productProperty();
			}
		});

		scanningRiskColumn.setCellValueFactory(new ObservableValueFactory<RiskProductResultsProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(RiskProductResultsProxy value) {
				return value.scanningRiskProperty();
			}
		});
		scanningRiskColumn.setCellFactory(bigDecomalCellFactory);

		activeScenarioColumn.setCellValueFactory(new ObservableValueFactory<RiskProductResultsProxy, Integer>() {
			@Override
			protected ObservableValue<Integer> getObservableValue(RiskProductResultsProxy value) {
				return value.activeScenarioProperty();
			}
		});
		activeScenarioColumn.setCellFactory(new IntegerCellFactory<RiskProductResultsProxy>());

		netDeltaColumn.setCellValueFactory(new ObservableValueFactory<RiskProductResultsProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(RiskProductResultsProxy value) {
				return value.netDeltaProperty();
			}
		});
		// Net delta uses the two-decimal value format instead of the default format used by the
		// scanning risk column.
		netDeltaColumn.setCellFactory(new BigDecimalCellFactory<>(Formats.VALUE_FORMAT_2DP));

		// Order in this list fixes which column shows which array position: list index i is array
		// index i.
		List<TableColumn<RiskProductResultsProxy,BigDecimal>> valueColumns = Arrays.asList(value1Column, value2Column, value3Column, value4Column,
				value5Column, value6Column, value7Column, value8Column, value9Column, value10Column, value11Column, value12Column, value13Column,
				value14Column, value15Column, value16Column);

		// The 16 bound must equal the list size above; a larger bound would make get(i) throw.
		for (int i = 0; i< 16; ++i) {
			// col is a final copy of i so the anonymous classes below can capture it.
			final int col = i;
			TableColumn<RiskProductResultsProxy,BigDecimal> valueColumn = valueColumns.get(i);
			valueColumn.setCellValueFactory(
					new ObservableValueFactory<RiskProductResultsProxy, BigDecimal>() {
						@Override
						protected ObservableValue<BigDecimal> getObservableValue(RiskProductResultsProxy value) {
							// The array is read once per call; a product with a shorter array
							// shows zero for missing positions, e.g. a 10-value array gives 0 in
							// columns 11 to 16.
							List<BigDecimal> riskArray = value.riskArrayProperty().get();
							BigDecimal columnValue = riskArray.size() > col ? riskArray.get(col) : BigDecimal.ZERO;
							// A new property holding a snapshot is made on each call, so it is not
							// tied to the array property; later changes to riskArrayProperty are
							// not pushed through it.
							return new SimpleObjectProperty<>(columnValue);
						}
					}
			);
			valueColumn.setCellFactory(new Callback<TableColumn<RiskProductResultsProxy, BigDecimal>, TableCell<RiskProductResultsProxy, BigDecimal>>() {
				@Override
				public TableCell<RiskProductResultsProxy, BigDecimal> call(TableColumn<RiskProductResultsProxy, BigDecimal> column) {
					// The cell gets the 1-based column number, e.g. col 0 becomes 1 for
					// value1Column.
					return new RiskArrayTableCell(col + 1);
				};
			});
		}
	}

	/**
	 * returns the string generator for the table
	 */
	public AbstractStringTableGenerator getStringTableGenerator() {
		// A new generator is built over riskArrayTable on each call.
		return new TableViewStringGenerator(riskArrayTable);
	}

	@Override
	public Node getNode() {
		return node;
	}
}
