/*
 * Shows contract-note scan results as table rows, with one column per property of each note. The
 * constructor binds the FXML columns and wires each one to a note property through
 * ObservableValueFactory. It attaches formatting cell factories for the enum, date, side and
 * BigDecimal values, and registers the units column for the totals overlay that GbstScanTable
 * tracks. The base class turns the selected note into selection details through
 * getSelectionDetails. getDefaultSortOrder is read whenever a new scan result is loaded and puts
 * the newest contract dates first.
 */
package au.com.bravitro.trademax.client.gbst.scan.table;

import au.com.bravitro.trademax.client.domain.gbst.GbstContractNoteTypeProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstScanContractNoteProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.gbst.scan.GbstScanSelectionDetails;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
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

public class GbstScanContractNotesTable extends GbstScanTable<GbstScanContractNoteProxy> {

	@FXML
	private TableColumn<GbstScanContractNoteProxy, String> organisationCodeColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, String> branchCodeColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, String> adviserCodeColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, String> accountNumberColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, String> contractNoteNumberColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, GbstContractNoteTypeProxy> typeColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, Date> contractDateColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, String> exchangeCodeColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, String> securityCodeColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, SideTypeProxy> sideColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, BigDecimal> unitsColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, BigDecimal> priceColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, BigDecimal> considerationColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, BigDecimal> nettColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, BigDecimal> brokerageColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, BigDecimal> taxColumn;

	@FXML
	private TableColumn<GbstScanContractNoteProxy, BigDecimal> feesColumn;

	public GbstScanContractNotesTable(EventBus eventBus) {
		super(eventBus);
		// configureColumns dereferences every @FXML column field, so the binding call has to come
		// before it. By this point the super constructor has already installed the selection
		// listener, the row factory and the context menu.
		FXBinder.bindRootUi(this);

		configureColumns();
		// Only the units column feeds the totals overlay. Passing null for the second column
		// leaves the chess-units X and width properties at 0.0.
		configureTotalsColumns(unitsColumn, null);
	}

	private void configureColumns() {
		// The plain string columns need only a value factory, because the default cell shows the
		// string as it is.
		organisationCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::organisationCodeProperty));
		branchCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::branchCodeProperty));
		adviserCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::adviserCodeProperty));
		accountNumberColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::accountNumberProperty));
		contractNoteNumberColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::contractNoteNumberProperty));
		exchangeCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::exchangeCodeProperty));
		securityCodeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::securityCodeProperty));

		typeColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::typeProperty));
		// The note type is an enum-like proxy, so it is rendered through EnumCellFactory instead
		// of the default display.
		typeColumn.setCellFactory(new EnumCellFactory<>());

		contractDateColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::contractDateProperty));
		contractDateColumn.setCellFactory(new DateCellFactory());

		sideColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::sideProperty));
		sideColumn.setCellFactory(new SideTypeCellFactory<>());

		unitsColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::unitsProperty));
		// Units use the units format, while price and every money column below use the dollar
		// currency format.
		unitsColumn.setCellFactory(new BigDecimalCellFactory(Formats.UNITS_FORMAT));

		priceColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::priceProperty));
		priceColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

		considerationColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::considerationProperty));
		considerationColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

		nettColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::nettProperty));
		nettColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

		brokerageColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::brokerageProperty));
		brokerageColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

		taxColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::taxProperty));
		taxColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

		feesColumn.setCellValueFactory(ObservableValueFactory.create(
				GbstScanContractNoteProxy::feesProperty));
		feesColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
	}

	@Override
	GbstScanSelectionDetails getSelectionDetails(GbstScanContractNoteProxy item) {
		// Units, not consideration or nett, becomes the quantity of a buy or sell order placed
		// from the context menu. The account id is what a double-click on a row posts.
		return new GbstScanSelectionDetails(item.accountIdProperty().getValue(),
				item.exchangeCodeProperty().get(),
				item.securityCodeProperty().get(),
				item.unitsProperty().get());
	}

	@Override
	public List<TableColumn<GbstScanContractNoteProxy, ?>> getDefaultSortOrder() {
		// The sort type is reset to descending on every call, and setScanResult calls this for
		// each new result. A user's ascending toggle on the date column therefore does not survive
		// a reload.
		contractDateColumn.setSortType(TableColumn.SortType.DESCENDING);
		return Collections.singletonList(contractDateColumn);
	}
}
