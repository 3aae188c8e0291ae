/*
 * Builds the equity contract note table: each of its eighteen columns is injected from FXML and
 * then tied to one property of GbstEquityContractNoteProxy. Text columns keep the default cell,
 * while the side, number and date columns get cell factories that decide how the value is drawn,
 * and the money amounts share one dollar currency format. The rows come from outside: the contract
 * notes widget fills them through getItems.
 */
package au.com.bravitro.trademax.client.gbst.cnotes;

import au.com.bravitro.trademax.client.domain.gbst.GbstEquityContractNoteProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.common.cell.SideTypeCellFactory;

import java.math.BigDecimal;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class GbstEquityContractNotesTable extends MyTableView<GbstEquityContractNoteProxy>
{
	/**
	 * These field names must match the fx:id values in the bound FXML, because FXML injection
	 * fills fields by name; a field left unfilled is null and configureColumns would throw on it.
	 */
	@FXML private TableColumn<GbstEquityContractNoteProxy, String> contractNoteNumberColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, String> contractStatusColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, Date> createdDateColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, String> securityCodeColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, String> securityDescriptionColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, String> exchangeCodeColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, SideTypeProxy> sideColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, BigDecimal> unitsColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, BigDecimal> priceColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, BigDecimal> considerationColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, BigDecimal> nettValueColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, BigDecimal> brokerageColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, BigDecimal> taxColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, BigDecimal> feesColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, Date> settlementDateColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, String> adviserNameColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, BigDecimal> applicationMoneyColumn;
	@FXML private TableColumn<GbstEquityContractNoteProxy, String> commentsColumn;

	public GbstEquityContractNotesTable()
	{
		// Binds this instance to its FXML view, which injects the column fields; configureColumns
		// dereferences every one of them, so it must run after this call.
		FXBinder.bindRootUi(this);

		this.configureColumns();
	}

	private void configureColumns()
	{
		// Each cell value factory maps a row's note to the named property, so the column shows
		// what that property holds, and the column's value type must match the property's type.
		this.contractNoteNumberColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::contractNoteNumberProperty));
		this.contractStatusColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::contractStatusProperty));
		this.securityCodeColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::securityCodeProperty));
		this.securityDescriptionColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::securityDescriptionProperty));
		this.exchangeCodeColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::exchangeCodeProperty));
		// Side values are SideTypeProxy constants and are drawn by SideTypeCellFactory instead of
		// the default cell.
		this.sideColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::sideProperty));
		this.sideColumn.setCellFactory(new SideTypeCellFactory<>());
		this.adviserNameColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::adviserNameProperty));
		this.commentsColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::commentsProperty));
		this.unitsColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::unitsProperty));
		// Units use the no-argument BigDecimalCellFactory, so they do not get the dollar format
		// that the money columns below use.
		this.unitsColumn.setCellFactory(new BigDecimalCellFactory());
		this.priceColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::priceProperty));
		// Price, consideration, nett value, brokerage, tax, fees and application money all share
		// Formats.DOLLAR_CURRENCY_FORMAT.
		this.priceColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.considerationColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::considerationProperty));
		this.considerationColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.nettValueColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::nettValueProperty));
		this.nettValueColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.brokerageColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::brokerageProperty));
		this.brokerageColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.taxColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::taxProperty));
		this.taxColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.feesColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::feesProperty));
		this.feesColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.applicationMoneyColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::applicationMoneyProperty));
		this.applicationMoneyColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		// Created and settlement dates both go through DateCellFactory.
		this.createdDateColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::createdDateProperty));
		// The cast to a raw Callback lets DateCellFactory be assigned to a column typed on the
		// note proxy and Date without the compiler checking those generic types.
		this.createdDateColumn.setCellFactory((Callback) new DateCellFactory());
		this.settlementDateColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityContractNoteProxy::settlementDateProperty));
		this.settlementDateColumn.setCellFactory((Callback) new DateCellFactory());
	}
}
