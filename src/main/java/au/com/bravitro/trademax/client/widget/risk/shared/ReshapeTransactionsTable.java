/*
 * Shows reshape transactions in a table that is itself the table view, and can hand out a
 * string-table generator over its own contents for export. The constructor binds the FXML-declared
 * columns and sets a fixed constrained resize policy. It then wires each column to a property of
 * ReshapeTransactionProxy and makes the headers wrappable. Quantity is drawn by a colored integer
 * cell factory, the three BigDecimal columns use a two-decimal format, and the two text columns
 * keep default cells.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.ReshapeTransactionProxy;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredIntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.TableViewHeaderUtil;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;

import java.math.BigDecimal;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

/**
 * Displays Reshape Transactions details
 * 
 * 
 */
public class ReshapeTransactionsTable extends
		MyTableView<ReshapeTransactionProxy> {
	/**
	 * Columns
	 */
	@FXML
	private TableColumn<ReshapeTransactionProxy, Integer> quantity;

	@FXML
	private TableColumn<ReshapeTransactionProxy, String> securityCodeColumn;

	@FXML
	private TableColumn<ReshapeTransactionProxy, String> descriptionColumn;

	@FXML
	private TableColumn<ReshapeTransactionProxy, BigDecimal> netDeltaColumn;

	@FXML
	private TableColumn<ReshapeTransactionProxy, BigDecimal> basisPriceColumn;

	@FXML
	private TableColumn<ReshapeTransactionProxy, BigDecimal> underlyingPriceColumn;

	/**
	 * @category UI Builder
	 */
	public ReshapeTransactionsTable() {
		// Comes before initTableColumns, which dereferences the @FXML fields. JavaFX matches each
		// such field to an fx:id by name, so the field quantity must keep that exact name in the
		// FXML.
		FXBinder.bindRootUi(this);

		setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

		initTableColumns();

		// Passes this, because this class is the table view; widgets that wrap a table pass
		// getTableView() instead.
		TableViewHeaderUtil.makeAllColumnHeadersWrappable(this);
	}

	private void initTableColumns() {
		quantity.setCellValueFactory(new ObservableValueFactory<ReshapeTransactionProxy, Integer>() {
			@Override
			protected ObservableValue<Integer> getObservableValue(
					ReshapeTransactionProxy value) {
				// The quantity column shows the full net quantity, and its cells come from a
				// ColoredIntegerCellFactory given the argument riskquantity.
				return value.fullNetQuantityProperty();
			}
		});
		quantity.setCellFactory(new ColoredIntegerCellFactory("riskquantity"));

		securityCodeColumn
				.setCellValueFactory(new ObservableValueFactory<ReshapeTransactionProxy, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(
							ReshapeTransactionProxy value) {
						return value.securityCodeProperty();
					}
				});

		descriptionColumn
				.setCellValueFactory(new ObservableValueFactory<ReshapeTransactionProxy, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(
							ReshapeTransactionProxy value) {
						return value.descriptionProperty();
					}
				});

		netDeltaColumn
				.setCellValueFactory(new ObservableValueFactory<ReshapeTransactionProxy, BigDecimal>() {
					@Override
					protected ObservableValue<BigDecimal> getObservableValue(
							ReshapeTransactionProxy value) {
						return value.netDeltaProperty();
					}
				});
		// Net delta, basis price and underlying price all share Formats.VALUE_FORMAT_2DP, and each
		// column gets its own BigDecimalCellFactory instance.
		netDeltaColumn.setCellFactory(new BigDecimalCellFactory(
				Formats.VALUE_FORMAT_2DP));

		basisPriceColumn
				.setCellValueFactory(new ObservableValueFactory<ReshapeTransactionProxy, BigDecimal>() {
					@Override
					protected ObservableValue<BigDecimal> getObservableValue(
							ReshapeTransactionProxy value) {
						return value.basisPriceProperty();
					}
				});
		basisPriceColumn.setCellFactory(new BigDecimalCellFactory(
				Formats.VALUE_FORMAT_2DP));

		underlyingPriceColumn
				.setCellValueFactory(new ObservableValueFactory<ReshapeTransactionProxy, BigDecimal>() {
					@Override
					protected ObservableValue<BigDecimal> getObservableValue(
							ReshapeTransactionProxy value) {
						return value.underlyingPriceProperty();
					}
				});
		underlyingPriceColumn.setCellFactory(new BigDecimalCellFactory(
				Formats.VALUE_FORMAT_2DP));

	}

	/**
	 * Creates a new TableViewStringGenerator on every call, built from this table view rather than
	 * from a row list passed in, as the margin generators are.
	 */
	public AbstractStringTableGenerator getCsvGenerator() {
		return new TableViewStringGenerator(this);
	}
}
