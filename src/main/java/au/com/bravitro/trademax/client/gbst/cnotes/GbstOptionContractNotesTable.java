/*
 * Builds the option contract note table, tying each of its eighteen FXML-injected columns to one
 * property of GbstOptionContractNoteProxy. It follows the same pattern as the equity table, but
 * adds option terms (underlying code, expiry, strike, option type, exercise style, multiplier). It
 * drops the adviser, settlement date, application money and comments columns, and its nett column
 * reads nettProperty rather than a nett value property. Rows are filled from outside through
 * getItems, by the contract notes widget.
 */
package au.com.bravitro.trademax.client.gbst.cnotes;

import au.com.bravitro.trademax.client.domain.gbst.GbstOptionContractNoteProxy;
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

public class GbstOptionContractNotesTable extends MyTableView<GbstOptionContractNoteProxy>
{
	/**
	 * Field names must match the fx:id values in the bound FXML, since injection fills fields by
	 * name.
	 */
	@FXML private TableColumn<GbstOptionContractNoteProxy, Date> createdDateColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, Date> expiryDateColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, String> underlyingSecurityCodeColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, BigDecimal> strikePriceColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, String> optionTypeColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, String> exerciseStyleColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, BigDecimal> multiplierColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, String> exchangeCodeColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, String> securityCodeColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, String> securityDescriptionColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, SideTypeProxy> sideColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, BigDecimal> unitsColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, BigDecimal> priceColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, BigDecimal> considerationColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, BigDecimal> nettColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, BigDecimal> brokerageColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, BigDecimal> taxColumn;
	@FXML private TableColumn<GbstOptionContractNoteProxy, BigDecimal> feesColumn;

	public GbstOptionContractNotesTable()
	{
		// Binds this instance to its FXML view, which injects the columns; configureColumns uses
		// them all, so it has to come after this call.
		FXBinder.bindRootUi(this);

		this.configureColumns();
	}

	private void configureColumns()
	{
		// Underlying code, option type, exercise style, exchange, security code and description
		// are plain strings and keep the default cell.
		this.underlyingSecurityCodeColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::underlyingSecurityCodeProperty));
		this.optionTypeColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::optionTypeProperty));
		this.exerciseStyleColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::exerciseStyleProperty));
		this.exchangeCodeColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::exchangeCodeProperty));
		this.securityCodeColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::securityCodeProperty));
		this.securityDescriptionColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::securityDescriptionProperty));
		this.sideColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::sideProperty));
		// Side values are SideTypeProxy constants drawn by SideTypeCellFactory, as in the equity
		// table.
		this.sideColumn.setCellFactory(new SideTypeCellFactory<>());
		this.createdDateColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::createdDateProperty));
		// Created and expiry dates use DateCellFactory through a raw Callback cast, which skips
		// the compiler's check of the column's generic types.
		this.createdDateColumn.setCellFactory((Callback) new DateCellFactory());
		this.expiryDateColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::expiryDateProperty));
		this.expiryDateColumn.setCellFactory((Callback) new DateCellFactory());
		this.strikePriceColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::strikePriceProperty));
		// Strike price uses Formats.CURRENCY_FORMAT, not the DOLLAR_CURRENCY_FORMAT of the traded
		// amounts further down.
		this.strikePriceColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
		this.multiplierColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::multiplierProperty));
		// The multiplier is shown as a plain number with two decimal places through
		// VALUE_FORMAT_2DP, not as currency.
		this.multiplierColumn.setCellFactory(new BigDecimalCellFactory(Formats.VALUE_FORMAT_2DP));
		this.unitsColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::unitsProperty));
		// Units get Formats.UNITS_FORMAT and the extra string "long-short" as
		// BigDecimalCellFactory's second argument, whereas the equity table's units column passes
		// no arguments at all.
		this.unitsColumn.setCellFactory(new BigDecimalCellFactory(Formats.UNITS_FORMAT, "long-short"));
		this.priceColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::priceProperty));
		// Price, consideration, nett, brokerage, tax and fees all share
		// Formats.DOLLAR_CURRENCY_FORMAT, matching the money columns of the equity table.
		this.priceColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.considerationColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::considerationProperty));
		this.considerationColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.nettColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::nettProperty));
		this.nettColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.brokerageColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::brokerageProperty));
		this.brokerageColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.taxColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::taxProperty));
		this.taxColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
		this.feesColumn.setCellValueFactory(ObservableValueFactory.create(GbstOptionContractNoteProxy::feesProperty));
		this.feesColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));
	}
}
