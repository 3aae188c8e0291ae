/*
 * Shows linked account balances in a bordered table with a footer, one row per
 * LinkedAccountBalanceProxy. The constructor binds the FXML-declared columns first. It then adds a
 * style class, wires each column to a property of the row proxy, and finally makes the headers
 * wrappable. Account type and number are plain text columns with left-aligned headers; the balance
 * column is formatted with the risk currency format and has a right-aligned header.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.LinkedAccountBalanceProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.TableViewFooterWidget;
import au.com.bravitro.trademax.client.support.table.TableViewHeaderUtil;

import java.math.BigDecimal;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

/**
 * Displays Linked Accounts details
 * 
 * 
 */
public class LinkedAccountsTable extends
		TableViewFooterWidget<LinkedAccountBalanceProxy> {
	/**
	 * Columns
	 */
	@FXML
	private TableColumn<LinkedAccountBalanceProxy, String> accountTypeColumn;

	@FXML
	private TableColumn<LinkedAccountBalanceProxy, String> accountNumberColumn;

	@FXML
	private TableColumn<LinkedAccountBalanceProxy, BigDecimal> accountBalanceColumn;

	/**
	 * @category UI Builder
	 */
	public LinkedAccountsTable() {
		// Comes before initTableColumns, which dereferences the @FXML column fields. JavaFX
		// matches such fields to an fx:id by name, so renaming a field means renaming its fx:id
		// too.
		FXBinder.bindRootUi(this);

		// The style class goes on the inner table view returned by getTableView, not on this
		// widget itself.
		getTableView().getStyleClass().add("table-view-with-border");

		initTableColumns();

		TableViewHeaderUtil.makeAllColumnHeadersWrappable(getTableView());
	}

	private void initTableColumns() {
		accountTypeColumn
				.setCellValueFactory(new ObservableValueFactory<LinkedAccountBalanceProxy, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(
							LinkedAccountBalanceProxy value) {
						// Returns the row proxy's property object rather than its current value.
						return value.accountTypeProperty();
					}
				});
		Styles.alignHeaderLeft(accountTypeColumn);

		accountNumberColumn
				.setCellValueFactory(new ObservableValueFactory<LinkedAccountBalanceProxy, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(
							LinkedAccountBalanceProxy value) {
						return value.accountNumberProperty();
					}
				});
		Styles.alignHeaderLeft(accountNumberColumn);

		accountBalanceColumn
				.setCellValueFactory(new ObservableValueFactory<LinkedAccountBalanceProxy, BigDecimal>() {
					@Override
					protected ObservableValue<BigDecimal> getObservableValue(
							LinkedAccountBalanceProxy value) {
						return value.balanceProperty();
					}
				});
		// The cell factory changes only how the value is shown; the column's value stays the raw
		// BigDecimal from balanceProperty.
		accountBalanceColumn
				.setCellFactory(new BigDecimalCellFactory(
						Formats.RISK_CURRENCY_FORMAT));
		Styles.alignHeaderRight(accountBalanceColumn);
	}
}
