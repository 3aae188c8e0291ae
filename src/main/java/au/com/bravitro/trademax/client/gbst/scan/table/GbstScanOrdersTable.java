/*
 * Shows order scan results with account, security, order id, date, status, side, quantity and
 * price columns. The constructor binds the FXML columns and wires each one to an order property.
 * It formats the date, side and numeric values through cell factories and registers the quantity
 * column for the totals overlay kept by GbstScanTable. Quantity is also what an order placed from
 * the context menu carries. Loading a new result sorts by order date, newest first.
 */
package au.com.bravitro.trademax.client.gbst.scan.table;

import au.com.bravitro.trademax.client.domain.gbst.GbstScanOrderProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.gbst.scan.GbstScanSelectionDetails;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.common.cell.SideTypeCellFactory;

import com.google.common.eventbus.EventBus;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

public class GbstScanOrdersTable extends GbstScanTable<GbstScanOrderProxy> {

	@FXML
	private TableColumn<GbstScanOrderProxy, String> organisationCodeColumn;

	@FXML
	private TableColumn<GbstScanOrderProxy, String> branchCodeColumn;

	@FXML
	private TableColumn<GbstScanOrderProxy, String> adviserCodeColumn;

	@FXML
	private TableColumn<GbstScanOrderProxy, String> accountNumberColumn;

	@FXML
	private TableColumn<GbstScanOrderProxy, String> exchangeCodeColumn;

	@FXML
	private TableColumn<GbstScanOrderProxy, String> securityCodeColumn;

	@FXML
	private TableColumn<GbstScanOrderProxy, String> orderIdColumn;

	@FXML
	private TableColumn<GbstScanOrderProxy, Date> orderDateColumn;

	@FXML
	private TableColumn<GbstScanOrderProxy, String> statusColumn;

	@FXML
	private TableColumn<GbstScanOrderProxy, SideTypeProxy> sideColumn;

	@FXML
	private TableColumn<GbstScanOrderProxy, BigDecimal> quantityColumn;

	@FXML
	private TableColumn<GbstScanOrderProxy, BigDecimal> priceColumn;

	public GbstScanOrdersTable(EventBus eventBus) {
		super(eventBus);
		// configureColumns dereferences the @FXML column fields, so binding has to happen first.
		FXBinder.bindRootUi(this);

		configureColumns();
		// Quantity takes the place of the units column for the totals overlay. The chess-units
		// position and width stay at 0.0 because no second column is given.
		configureTotalsColumns(quantityColumn, null);
	}

	private void configureColumns() {
		organisationCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanOrderProxy::organisationCodeProperty));
		branchCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanOrderProxy::branchCodeProperty));
		adviserCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanOrderProxy::adviserCodeProperty));
		accountNumberColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanOrderProxy::accountNumberProperty));
		exchangeCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanOrderProxy::exchangeCodeProperty));
		securityCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanOrderProxy::securityCodeProperty));

		// Order id is a plain string column with no cell factory, like the code and account
		// columns above.
		orderIdColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanOrderProxy::orderIdProperty));

		orderDateColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanOrderProxy::orderDateProperty));
		orderDateColumn.setCellFactory(new DateCellFactory());

		// The cell value is the description property of the order's status rather than the status
		// object itself. The cell therefore shows plain text and needs no cell factory.
		statusColumn.setCellValueFactory(ObservableValueFactory.create(
				order -> order.statusProperty().get().descriptionProperty()));

		sideColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanOrderProxy::sideProperty));
		sideColumn.setCellFactory(new SideTypeCellFactory<>());

		quantityColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanOrderProxy::quantityProperty));
		quantityColumn.setCellFactory(new BigDecimalCellFactory(Formats.UNITS_FORMAT));

		priceColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanOrderProxy::priceProperty));
		priceColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
	}

	@Override
	GbstScanSelectionDetails getSelectionDetails(GbstScanOrderProxy item) {
		// Quantity becomes the units value of the selection, and placeOrder forwards it into the
		// order event.
		return new GbstScanSelectionDetails(item.accountIdProperty().get(),
				item.exchangeCodeProperty().get(),
				item.securityCodeProperty().get(),
				item.quantityProperty().get());
	}

	@Override
	public List<TableColumn<GbstScanOrderProxy, ?>> getDefaultSortOrder() {
		// As in the contract-note table, the direction is forced back to descending each time a
		// new scan result is loaded.
		orderDateColumn.setSortType(TableColumn.SortType.DESCENDING);
		return Collections.singletonList(orderDateColumn);
	}
}
