/*
 * Shows holding scan results with total units and chess units as formatted number columns. After
 * FXML binding, the constructor sets a fixed constrained resize policy and wires each column to
 * its holding property. It then registers both unit columns, so GbstScanTable tracks the position
 * and width of their headers for the totals overlay. Selection details use total units as the
 * quantity for orders placed from this table.
 */
package au.com.bravitro.trademax.client.gbst.scan.table;

import au.com.bravitro.trademax.client.domain.gbst.GbstScanHoldingProxy;
import au.com.bravitro.trademax.client.gbst.scan.GbstScanSelectionDetails;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import com.google.common.eventbus.EventBus;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

public class GbstScanHoldingsTable extends GbstScanTable<GbstScanHoldingProxy> {

	@FXML
	private TableColumn<GbstScanHoldingProxy, String> organisationCodeColumn;

	@FXML
	private TableColumn<GbstScanHoldingProxy, String> branchCodeColumn;

	@FXML
	private TableColumn<GbstScanHoldingProxy, String> adviserCodeColumn;

	@FXML
	private TableColumn<GbstScanHoldingProxy, String> accountNumberColumn;

	@FXML
	private TableColumn<GbstScanHoldingProxy, String> exchangeCodeColumn;

	@FXML
	private TableColumn<GbstScanHoldingProxy, String> securityCodeColumn;

	@FXML
	private TableColumn<GbstScanHoldingProxy, BigDecimal> totalUnitsColumn;

	@FXML
	private TableColumn<GbstScanHoldingProxy, BigDecimal> chessUnitsColumn;

	public GbstScanHoldingsTable(EventBus eventBus) {
		super(eventBus);
		FXBinder.bindRootUi(this);

		// Of the three tables, only this one sets its own column resize policy, and it does so
		// before the columns are configured.
		setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		configureColumns();
		// Both unit columns are passed, so all four totals properties in GbstScanTable (the X and
		// width for units and for chess units) update as these headers move or resize.
		configureTotalsColumns(totalUnitsColumn, chessUnitsColumn);
	}

	@Override
	GbstScanSelectionDetails getSelectionDetails(GbstScanHoldingProxy item) {
		// Total units, not chess units, is the quantity carried into a placed order.
		return new GbstScanSelectionDetails(item.accountIdProperty().getValue(),
				item.exchangeCodeProperty().get(),
				item.securityCodeProperty().get(),
				item.totalUnitsProperty().get());
	}

	private void configureColumns() {
		organisationCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanHoldingProxy::organisationCodeProperty));
		branchCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanHoldingProxy::branchCodeProperty));
		adviserCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanHoldingProxy::adviserCodeProperty));
		accountNumberColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanHoldingProxy::accountNumberProperty));
		exchangeCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanHoldingProxy::exchangeCodeProperty));
		securityCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanHoldingProxy::securityCodeProperty));

		totalUnitsColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanHoldingProxy::totalUnitsProperty));
		totalUnitsColumn.setCellFactory(new BigDecimalCellFactory(Formats.UNITS_FORMAT));

		chessUnitsColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanHoldingProxy::chessUnitsProperty));
		chessUnitsColumn.setCellFactory(new BigDecimalCellFactory(Formats.UNITS_FORMAT));
	}

	@Override
	public List<TableColumn<GbstScanHoldingProxy, ?>> getDefaultSortOrder() {
		// The sort type is not touched here, so the security code column keeps whatever sort type
		// it already has, including a direction the user chose earlier.
		return Collections.singletonList(securityCodeColumn);
	}
}
